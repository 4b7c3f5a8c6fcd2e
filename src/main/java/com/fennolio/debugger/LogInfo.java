/*
 * One queued log message for FileLogger: the text and its mode (1 to the log file, 2 to the
 * console).
 */
package com.fennolio.debugger;

class LogInfo
{
	String msg;
	int mode;

	LogInfo(String _msg, int _mode)
	{
		msg = _msg;
		mode = _mode;
	}
}
