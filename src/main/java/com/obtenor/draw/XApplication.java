/*
 * Application startup: opens the log file and sends errors that reach RxJava's global handler to
 * XLog rather than to RxJava's default handling.
 */
package com.obtenor.draw;

import android.app.Application;

import com.obtenor.paint.utils.XLog;

import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

public class XApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		XLog.initLogFile(this);
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) throws Exception {
                XLog.error("rxjavaError", e);
            }
        });
	}

	private Thread.UncaughtExceptionHandler mDefaultHandler;

}
