/*
 * Copies one input (stdin, a file, the first connection accepted on a TCP port, or an HTTP(S)
 * response) to every output named on the command line: files, HTTP(S) uploads, TCP connections,
 * stdout or stderr. main turns the arguments into a flag/position map through parseArgs, opens the
 * input, then the outputs, then runs one read-and-fan-out loop. Finally it closes every output,
 * which flushes the buffers and, for URLs, sends the request. An output that fails is dropped
 * while the rest continue, and size formats the rates shown in the optional progress lines.
 */
package obrerio;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class pipe
{// 将输入流重定向到多个输出流,输入流可以是tcp/http.
	/**
	 * Maps option letters to bit sets of the flags below; parseArgs takes the next plain argument
	 * as the value of a letter whose set holds HAS_VALUE, and letters absent here are plain
	 * switches.
	 */
	static Map<String, Integer>	vParams		= new HashMap<>();
	static int					HAS_VALUE		= 1;
	static int					REQUIRE_VALUE	= 2;
	static int					MANDTORY		= 4;
	static {
		vParams.put("b", REQUIRE_VALUE | HAS_VALUE);// 输出流写入缓存的大小,字节.默认 min(1M, 100M/参数个数)
		vParams.put("B", REQUIRE_VALUE | HAS_VALUE);// 输入流读取缓存大小,字节.
	}
	public static void main(String[] args) throws UnsupportedEncodingException, Exception
	{
		long total = 0;
		Map<String, String> params = parseArgs(args, false);
		ServerSocket serverSocket = null;
		Map<String, OutputStream> outputs = new HashMap<String, OutputStream>();

		// Without -b, the buffer shrinks as the argument count grows: with 4 arguments the 100 MiB
		// share is capped at 1 MiB, and with 200 it is 100*1024*1024/200 = 524288 bytes. A given
		// value is parsed as a double and floored at 1, so '-b 4e3' gives 4000.
		int outBufferSize = (params.containsKey("b"))?Math.max(1,Double.valueOf(params.get("b").trim()).intValue()):Math.min(1024*1024, 100*1024*1024/Math.max(2, args.length));
		int inBufferSize = (params.containsKey("B"))?Math.max(1,Double.valueOf(params.get("B").trim()).intValue()):10*1024;
		int exitCode = 0;
		// Help is shown unless there is a source, which is either -i or a first positional
		// argument.
		if (params.containsKey("h") || params.containsKey("help") || args == null || args.length == 0 || !(params.containsKey("i") || params.containsKey("0"))) {
			System.out.println("Redirect out put to multi stream (file or url or stdout..) ");
			System.out.println("x: exit when error");
			System.out.println("i: read from stdin");
			System.out.println("o: print stdout");
			System.out.println("e: print to stder");
			System.out.println("b: output buffer (byte)");//输出流写入的缓存大小.
			System.out.println("B: input buffer (byte)");//输入流读取的缓存大小.
			System.out.println("t: url raw data write");
			System.out.println("s: show percent");
			System.out.println("f: overwrite file if exists");// 文件已经存在时,覆盖.
			System.out.println("a: append when file exists");// 文件已经存在时,不是覆盖,而是追加.
			System.out.println("java -jar pipe.jar infile outfile1 outfile2 outfile3");
			System.out.println("---or---");
			System.out.println("alias pipe='java -jar path_to_pipe.jar'");
			System.out.println("pipe infile outfile1 outfile2 outfile3");
			System.out.println("pipe infile url url url");
			System.out.println("cat 123|pipe -i    outfile0 outfile1 outfile2 outfile3");
			System.out.println("cat 123|pipe -i -s outfile0 outfile1 outfile2 outfile3");
			System.out.println("pipe sock::999 outfile1 outfile2 outfile3");//监听999端口,收到的数据重定向到 outfile1 outfile2 outfile3
			System.out.println("pipe infile0 sock:outhost:999 outfile2 outfile3");//把数据发送到 outhost:999 端口.
			System.out.println("Debug:"+params);
			System.exit(0);
		}

		InputStream input = null;
		/* read from stdin / sock / http / file */
		if (params.containsKey("i")) {
			input = new BufferedInputStream(System.in,inBufferSize);
		}
		else{
			String ins = params.get("0");
			// sock::PORT serves only the first connection accepted; the server socket is kept so
			// it can be closed after copying.
			if(ins.matches("sock::\\d+")){
				serverSocket = new ServerSocket(Integer.parseInt(ins.replaceAll("sock::(\\d+)", "$1")));
				input = serverSocket.accept().getInputStream();
			}else if(ins.matches("https?:\\/\\/.+")){
				input = new URL(ins).openStream();
			}else{
				input = new BufferedInputStream(new FileInputStream(new File(params.get("0"))),inBufferSize);
				File f = new File(params.get("0"));
				if (f.exists()) {
					// Only a file source has a known length, so percentage progress (-s) works
					// only here; total stays 0 for stdin, socket and URL sources.
					total = f.length();
				}
			}
		}
		
		// Counts existing files refused because neither -a nor -f was given; if no output could be
		// opened, a nonzero count makes the run exit with 1.
		int errorCount = 0;
		/* init outputs */
		int[] speeds = new int[5];
		// speeds is a ring holding the byte counts of the last five progress intervals; speedIndex
		// counts the reports made so far.
		int speedIndex = 0;
		if(params.containsKey("e")){
			outputs.put("-e",new BufferedOutputStream(System.err,10240));
		}
		for (int j = 0; j < 1000 && params.containsKey(j + ""); j++) {
			// Without -i, position 0 is the source, so outputs start at position 1; with -i, every
			// positional argument is an output.
			if (!(params.containsKey("i") || j > 0)) {//如果没有指定文件来源,第0个输出文件就当做来源.
				if(params.containsValue((j+1)+"") && !params.containsValue("e") ) params.put("o", "");//若标准输出,加载入参数
			}else if (params.get(j + "").toLowerCase().matches("https?://.+")) {
				final URLConnection cn = new URL(params.get(j + "")).openConnection();
				cn.setDoOutput(true);
				// Chunked mode with length 0 lets the library pick the chunk size and sends data
				// during the copy instead of holding the whole body until close.
				if (params.containsKey("t")) ((HttpURLConnection) cn).setChunkedStreamingMode(0);//边写边发送
				// The request completes, and part of the server reply is read, only when this output
				// is closed after the copy, so the copy loop is not held up by it. A failed request fails
				// the close; errors reading the reply are ignored.
				outputs.put(params.get(j + ""),new BufferedOutputStream(cn.getOutputStream(),outBufferSize) {
					@Override
					public void close() throws IOException {//读取服务端的回写数据.
						super.close();
						InputStream reply = cn.getInputStream();//发送请求,失败时抛出
						try {reply.read(new byte[10240]);
						} catch (Exception e1) {}
					};
				});
			}else if(params.get(j + "").matches("sock:.+:\\d+")){
				// The greedy host group captures everything up to the last colon followed by
				// digits, so 'sock:h:99' connects to host h, port 99.
				OutputStream out = new Socket(
					params.get(j + "").replaceAll("sock:(.+):(\\d+)", "$1"),
					Integer.parseInt(params.get(j + "").replaceAll("sock:(.+):(\\d+)", "$2"))
				).getOutputStream();
				outputs.put(params.get(j + ""),new BufferedOutputStream(out,outBufferSize));
			}else {
				// An existing file is left untouched unless -a (append) or -f (overwrite, because
				// append is then false) is given. The message is not printed when stderr carries
				// data (-e).
				if(!params.containsKey("a") && !params.containsKey("f") && ( new File(params.get(j + ""))).exists() ){
					if ( (new File(params.get(j + ""))).exists() && !params.containsKey("e") ) {
						System.err.println("\033[31mfile '" + params.get(j + "") + "' exists !!\033[0m");
						errorCount++;
					}
				}else{
					outputs.put(params.get(j + ""),
						new BufferedOutputStream(
							new FileOutputStream(
								params.get(j + ""),
								params.containsKey("a")
							),
							outBufferSize
						)
					);
				}
			}
		}
		// stdout is used when it is asked for or when no other output opened. Setting o also moves
		// later progress text to stderr, so it stays out of the data.
		if (params.containsKey("o") || outputs.isEmpty()) {//如果没有指定输出流
			if(outputs.isEmpty() && errorCount>0 ) System.exit(1);
			params.put("o", "");//强制标准输出
			outputs.put("-o",new BufferedOutputStream(System.out,1024));
		}

		byte[] buf = new byte[10 * 1024];
		int len = 0;
		double written = 0;
		long start = System.currentTimeMillis();
		long startAll = System.currentTimeMillis();
		int tmpSum = 0;
		// Each block read is written to every output in turn. A write that throws drops only that
		// output, and copying stops with exit code 1 only under -x or when no output remains.
		// Because outputs are buffered, many failures appear only at close.
		copy: while ((len = input.read(buf)) != -1) {
			//遍历输出流
			for (Iterator<Map.Entry<String, OutputStream>> it = outputs.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, OutputStream> entry = it.next();
				try {
					entry.getValue().write(buf, 0, len);
				} catch (Exception e) {
					// Removing through the iterator keeps the iteration valid while the map
					// shrinks.
					it.remove();
					if(!params.containsKey("e")) System.err.println("\033[31m"+entry.getKey() + " error:" + e.getMessage() + "\033[0m");
					if (params.containsKey("x") || outputs.isEmpty() ) {//指定x或已无输出流时,标记错误码并停止复制
						exitCode = 1;
						break copy;
					}
				}
			}
			tmpSum +=len;
			written += len;
			if ( params.containsKey("s") && total > 0 && System.currentTimeMillis() - start > 1000 ) {
				speeds[(speedIndex++) % 5] = tmpSum;
				tmpSum = 0;
				// Dividing by 1000/n stretches the current interval over the n filled slots,
				// treating all intervals as equal. On the third report after 1200 ms, seconds =
				// 1200/(1000/3) = 3.6, and the sum of the three slots is divided by that.
				double seconds = (System.currentTimeMillis() - start) / (1000.0 / Math.min(speedIndex, 5));
				start = System.currentTimeMillis();
				if (!params.containsKey("o")){
					// The percentage is truncated to a whole number: written 1234 of total 10000
					// gives (long)1234/100 = 12%.
					System.out.println(((long) (written * 10000 / total) / 100) + "%\t\t"+ size((speeds[0] + speeds[1] + speeds[2] + speeds[3] + speeds[4])  / seconds, "/s"));
				}else if (!params.containsKey("e")) {
					System.err.println(((long) (written * 10000 / total) / 100) + "%\t\t"+ size((speeds[0] + speeds[1] + speeds[2] + speeds[3] + speeds[4]) / seconds, "/s"));
				}
			}
		}
		if (params.containsKey("s") && total > 0) {
			if (!params.containsKey("o")){
				// The final rate is the file size over the whole run; Math.max keeps the divisor
				// above zero when the copy took under a millisecond.
				System.out.println("Completed \t\t" + size(total / (Math.max(1, System.currentTimeMillis() - startAll) / 1000.0), "/s"));
			}
			else if (!params.containsKey("e")){
				System.err.println("Completed \t\t"	+ size(total / (Math.max(1, System.currentTimeMillis() - startAll) / 1000.0), "/s"));
			}
		}
		try {if (serverSocket != null) serverSocket.close();} catch (Exception e) {}
		int closeErrors = 0;
		for (Map.Entry<String, OutputStream> entry : outputs.entrySet()) {
			// Closing flushes the buffered tail and, for URL outputs, performs the request.
			// Failures are reported unless -e is given, and they set exit code 1 under -x or once
			// every remaining output has failed to close.
			try {entry.getValue().close();} catch (Exception e) {// 关闭时写出最后的缓存,失败同复制时
				if(!params.containsKey("e")) System.err.println("\033[31m"+entry.getKey() + " error:" + e.getMessage() + "\033[0m");
				if (params.containsKey("x") || ++closeErrors == outputs.size()) exitCode = 1;
			}
		}
		try {if (input != null) input.close();} catch (Exception e) {}
		System.exit(exitCode);
	}

	/**
	 * Divides by 1024 while the value exceeds 100, then truncates to two decimals: 5000 becomes
	 * 4.8828 after one step, giving '4.88 KB' plus the suffix.
	 */
	private static String size(double l, String suffix) {
		String[] sizeStr = { " Byte", " KB", " MB", " GB", " TB" };
		int i = 0;
		while ((l / 1000.0) > 0.1) {
			l = l / 1024;
			i++;
		}
		return ((int) (l * 100) / 100.0) + sizeStr[i] + suffix;
	}

	/**
	 * Short groups such as -xs set each letter to an empty value, and a HAS_VALUE letter takes the
	 * next plain argument as its value. --key=value and --key are stored under key. Other
	 * arguments are numbered from 0 in order, so '-b 4096 in out' yields b=4096, 0=in, 1=out.
	 */
	private static Map<String, String> parseArgs(String[] args, boolean acceptDup) throws Exception {
		HashMap<String, String> result = new HashMap<String, String>();
		int anonymousCount = 0;// 匿名的文件编号
		String name = null;
		//不识别的参数，也就是文件.
		for (String arg : args) {
			if (arg.startsWith("-") && !arg.startsWith("--")) {// 短参数
				// A value-taking letter that got no value keeps its empty entry when another
				// option follows.
				if (name != null)
					result.put(name, "");
				name = null;
				for (char ch : arg.substring(1).toCharArray()) {
					result.put(ch + "", "");
					if (vParams.get(ch + "") != null && (vParams.get(ch + "") & HAS_VALUE) > 0)
						name = ch + "";
				}
			} else if (arg.startsWith("--")) {// 长参数
				int eq = arg.indexOf("=");
				if (eq > 0)
					result.put(arg.substring(2, eq), arg.substring(1 + eq));
				else
					result.put(arg.substring(2), "");
				if (name != null) {
					for (char ch : name.toCharArray()) {
						result.put(ch + "", "");
					}
				}
				name = null;
			} else {
				if (name != null) {// 对应上字段
					result.put(name, arg);
					for (char ch : name.toCharArray()) {
						result.put(ch + "", vParams.get(ch + "") != null && (vParams.get(ch + "") & HAS_VALUE) > 0 ? arg : "");
					}
				} else {// 文本
					// Unless acceptDup is set, a positional argument equal to any value already
					// stored, such as the same file named twice, ends the program with exit code
					// 1.
					if (!acceptDup && result.values().contains(arg)) {
						System.err.println("\033[31mexists 2 parameter's file:" + arg + "!!!");
						System.exit(1);
					} else
						result.put(anonymousCount++ + "", arg);
				}
				name = null;
			}
		}
		return result;
	}

}
