/*
 * Shared lazy singleton that wraps Android logging with a class-based tag. Because enabled is a
 * constant false, every d, i, w and e method writes nothing. Only setTag still logs, and it also
 * changes the base tag that every later message uses.
 */
package com.qualario.agsdlink510.util;

import android.util.Log;

public class LogHelper {

	private static final String LOGTAG = "LogHelper";

	private static final boolean enabled = false;

	private static LogHelper instance = null;

	private String tag = "LogHelper";

	/**
	 * Synchronized so that concurrent first calls create a single instance.
	 */
	public synchronized static LogHelper instance() {

		if (instance == null) {
			instance = new LogHelper();
		}

		return instance;
	}

	public void setTag(Object sender) {

		if (sender != null) {

			Log.d(LOGTAG, "setTag " + sender.getClass().getName());

			this.tag = sender.getClass().getName();
		}
	}

	public void d(String msg) {

		if (enabled) {
			Log.d(tag, msg);
		}
	}

	public void d(Object sender, String msg) {

		if (enabled) {

			Log.d(getTag(sender), msg);
		}
	}

	public void i(String msg) {

		if (enabled) {
			Log.i(tag, msg);
		}
	}

	public void i(Object sender, String msg) {

		if (enabled) {

			Log.i(getTag(sender), msg);
		}
	}

	public void w(String msg) {

		if (enabled) {
			Log.w(tag, msg);
		}
	}

	public void w(Object sender, String msg) {

		if (enabled) {
			Log.w(getTag(sender), msg);
		}
	}

	public void e(String msg, Throwable throwable) {

		if (enabled) {
			Log.e(tag, msg, throwable);
		}
	}

	public void e(Object sender, String msg) {

		if (enabled) {
			Log.w(getTag(sender), msg);
		}
	}

	public void e(Object sender, String msg, Throwable throwable) {

		if (enabled) {
			Log.e(getTag(sender), msg, throwable);
		}
	}

	/**
	 * Joins the base tag and the sender's class name with a space, e.g. "LogHelper
	 * com.qualario.agsdlink510.protocol.TramaTerm"; a null sender gives the base tag alone.
	 */
	private String getTag(Object sender) {

		if (sender != null) {
			return tag + " " + sender.getClass().getName();
		} else {
			return tag;
		}
	}

}
