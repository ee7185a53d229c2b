package com.galronor.cmd;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * CMD操作类
 */
public class CMD {
	/**
	 * Current directory for the built-in ls and cd only; it starts at root and is never passed to
	 * su.
	 */
	private static String currentPath = "/";

	private static final int CODE_INIT = 100;
	private static final int CODE_CMD = 101;

	private static Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Ignored; only CODE_CMD reaches a listener.
			case CODE_INIT:
				break;
			case CODE_CMD:
				onCMDListener listener = (onCMDListener) msg.obj;
				listener.onCMD(msg.getData().getString("result"));
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * 判断是否有root权限
	 */
	public static boolean haveRoot() {
		int ret = execRootCmdSilent("echo test");
		// Only a zero exit value means root was granted; -1 (an exception) or a nonzero exit
		// value, such as su refusing, means no root.
		if (ret == 0) {
			return true;
		}
		return false;
	}

	/**
	 * 执行cmd 命令 判断命令是否成功 不会有什么屏幕 show prompt 类似于静默安装
	 * 
	 * @param cmd
	 * @return 进程退出值，出错时为-1
	 */
	public static int execRootCmdSilent(String cmd) {
		int result = -1;
		DataOutputStream dos = null;
		try {
			Process p = Runtime.getRuntime().exec("su");
			dos = new DataOutputStream(p.getOutputStream());

			// The command and then "exit" go to su's stdin, so waitFor returns once that shell
			// ends; this blocks the caller.
			dos.writeBytes(cmd + "\n");
			dos.flush();
			dos.writeBytes("exit\n");
			dos.flush();
			p.waitFor();
			result = p.exitValue();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 直接拿root权限运行cmd命令
	 * 
	 * @param command
	 * @param listener
	 */
	public static void execRootCmd(final String command, final onCMDListener listener) {
		handler.sendEmptyMessage(CODE_INIT);
		// ls and cd run in Java against currentPath on the caller's thread without su; anything else
		// starts its own su shell on a new thread.
		if (command.equalsIgnoreCase("ls")) {
			String result = ls();
			sendMessage(result, listener);
		} else if (command.startsWith("cd")) {
			String result = cd(command.replace("cd ", ""));
			if (result != null) {
				sendMessage(result, listener);
			}
		} else {
			new Thread() {
				@Override
				public void run() {
					try {
						Process process = Runtime.getRuntime().exec("su ");
						OutputStream o = process.getOutputStream();
						DataOutputStream os = new DataOutputStream(o);
						InputStream in = process.getInputStream();
						BufferedReader br = new BufferedReader(new InputStreamReader(in));

						os.writeBytes(command + "\n");
						os.flush();
						// exit goes in before the output is read, so the shell ends after the
						// command and readLine reaches the end of its output.
						os.writeBytes("exit\n");
						os.flush();
						String line = null;
						// Only standard output is read; each line reaches the listener separately,
						// without its line break.
						while ((line = br.readLine()) != null) {
							sendMessage(line, listener);
						}
						try {
							process.waitFor();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} catch (IOException e) {
						e.printStackTrace();
						// The exception text goes to the listener so a missing su is still
						// reported.
						sendMessage(e.toString() + "\n失败可能原因：没有root权限", listener);
					}
					super.run();
				};
			}.start();
		}
	}

	/**
	 * cd命令，无root权限也能执行
	 * 
	 * @param path
	 * @return
	 */
	private static String cd(String path) {
		String message = "";
		if (path.equalsIgnoreCase("..")) {
			// At root ".." stays at "/"; elsewhere it moves to the parent.
			if (currentPath.equalsIgnoreCase("/")) {
				message = "/";
			} else {
				File f = new File(currentPath);
				currentPath = f.getParent();
				message = currentPath + "\n";
			}
		} else {
			// Tried first as path relative to currentPath, then as an absolute path; if neither is a
			// directory, currentPath stays and the message is "\n".
			String temp = new File(currentPath, path).getPath();
			Log.d("temp", temp);
			File f = new File(temp);
			File fp = new File(path);
			message = "\n";
			if (f.exists() && f.isDirectory()) {
				currentPath = temp;
				message = currentPath + "\n";
			} else {
				// 相对路径不存在时按绝对路径处理
				if (fp.exists() && fp.isDirectory()) {
					currentPath = path;
					message = currentPath + "\n";
				}
			}
		}
		return message;
	}

	/**
	 * ls命令，无root权限也能执行
	 * 
	 * @return
	 */
	private static String ls() {
		String temp = currentPath;
		Log.d("temp", temp);
		File f = new File(temp);
		String result = "";
		// A missing or unreadable directory resets currentPath to "/".
		if (f == null || f.listFiles() == null || !f.isDirectory()) {
			currentPath = "/";
			result = "该目录不存在，已转到'/'\n";
		} else {
			result = "------------------------\n";
			for (File fp : f.listFiles()) {
				result += fp.getName() + "\n";
			}
			result += "------------------------\n";
		}
		return result;
	}

	/**
	 * 向handler中发送消息
	 * 
	 * @param result
	 * @param listener
	 */
	private static void sendMessage(String result, onCMDListener listener) {
		Message msg = new Message();
		msg.what = CODE_CMD;
		msg.obj = listener;
		Bundle bundle = new Bundle();
		bundle.putString("result", result);
		msg.setData(bundle);
		// One callback per call, run on the handler's thread.
		handler.sendMessage(msg);
	}
}
