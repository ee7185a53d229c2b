/*
 * Receives each result string CMD produces: an output line, listing or error.
 */
package com.galronor.cmd;

import java.util.EventListener;

/**
 * 命令执行结果回调接口
 */
public interface onCMDListener extends EventListener{
	public void onCMD(String result);
}
