package com.fenvono.ttl_lablelibs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs the printer stand-in, stubs/printer.py, on /dev/ttyPRNtest and gathers the bytes that
 * reach it.
 */
class Printer {
	static final String NAME = "ttyPRNtest";
	private final Process process;
	private final LinkedBlockingQueue<String> bytes = new LinkedBlockingQueue<>();

	Printer(String status) throws IOException {
		process = new ProcessBuilder("python3", "stubs/printer.py", NAME, status)
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		// The first line comes once the link is there.
		out.readLine();
		Thread reader = new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null;)
					for (String b : line.trim().split(" +"))
						bytes.add(b);
			} catch (IOException e) {
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	/** The next n bytes that reach the printer, fewer if none comes for two seconds. */
	String take(int n) throws InterruptedException {
		StringBuilder res = new StringBuilder();
		for (int i = 0; i < n; i++) {
			String b = bytes.poll(2, TimeUnit.SECONDS);
			if (b == null)
				break;
			res.append(i > 0 ? " " : "").append(b);
		}
		return res.toString();
	}

	/** Stops (STOP) or resumes (CONT) the printer. */
	void signal(String signal) throws Exception {
		new ProcessBuilder("kill", "-" + signal, String.valueOf(process.pid())).start().waitFor();
	}

	void stop() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}
}
