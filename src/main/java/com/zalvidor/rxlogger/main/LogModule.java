/*
 * Abstract base for data collectors that report events to a Handler and supply a header and
 * collected data as strings. Subclasses implement collectData and may override the empty Init and
 * DeInit hooks; postEvent packs an event type and details into a Message for the handler given at
 * construction.
 */
package com.zalvidor.rxlogger.main;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public abstract class LogModule {

    public final static String TAG = "LogModule";
    private Handler mHandler = null;
    private Context mContext = null;
    private String mHeader = "";

    public LogModule(Handler handler, Context context) {
        mHandler = handler;
        mContext = context;
    }

    public void Init() {
        return;
    }

    public void DeInit() {
        return;
    }

    /**
     * Commas in both strings become pipes before sending, so "a,b" arrives as "a|b"; nothing is
     * sent when the handler is null.
     */
    public void postEvent(String type, String details) {
        if (mHandler != null) {
            Message eventMessage = Message.obtain();
            Bundle bundle = new Bundle();
            final String PIPE = "|";
            final String COMMA = ",";
            type = type.replace(COMMA, PIPE);
            details = details.replace(COMMA, PIPE);
            bundle.putString("EVENT_TYPE", type);
            bundle.putString("EVENT_DETAILS", details);
            eventMessage.what = MonitorTask.PUSH_EVENT;
            eventMessage.setData(bundle);
            mHandler.sendMessage(eventMessage);
        }
    }

    public Context getContext() {
        return mContext;
    }

    public void setHeader(String header) {
        mHeader = header;
    }

    public String getHeader() {
        return mHeader;
    }

    public abstract String collectData();

}
