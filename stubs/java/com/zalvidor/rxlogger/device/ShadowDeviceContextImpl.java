/*
 * Device stand-in for the system's service manager, registered for every run in
 * robolectric.properties. As Android does, an app whose target SDK is below 21 may bind and start
 * services by an implicit intent (an action alone), as the plugins do with the command runner's
 * action; Robolectric refuses such intents for every target. It also notes each startService,
 * stopService and binding, which Device delivers to the services' instances. A receiver that a
 * service or activity registers gets that component as its context, as on a device.
 */
package com.zalvidor.rxlogger.device;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowDeviceContextImpl extends ShadowContextImpl {

    static final Queue<Intent> started = new ConcurrentLinkedQueue<>();
    static final Queue<ComponentName> stopped = new ConcurrentLinkedQueue<>();
    static final Map<ServiceConnection, ComponentName> bound = new ConcurrentHashMap<>();
    private static final Map<BroadcastReceiver, BroadcastReceiver> receivers = new ConcurrentHashMap<>();

    @RealObject private Context context;

    @Override
    @Implementation
    protected void validateServiceIntent(Intent service) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }

    @Override
    @Implementation
    protected ComponentName startService(Intent service) {
        started.add(service);
        return super.startService(service);
    }

    @Override
    @Implementation
    protected boolean stopService(Intent service) {
        if (service.getComponent() != null) {
            stopped.add(service.getComponent());
        }
        return super.stopService(service);
    }

    @Override
    @Implementation
    protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
        boolean result = super.bindService(service, conn, flags);
        if (service.getComponent() != null) {
            bound.put(conn, service.getComponent());
        }
        return result;
    }

    @Override
    @Implementation
    protected void unbindService(ServiceConnection conn) {
        bound.remove(conn);
        super.unbindService(conn);
    }

    @Override
    @Implementation
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (receiver == null) {
            return super.registerReceiver(null, filter);
        }
        Context outer = ReflectionHelpers.callInstanceMethod(context, "getOuterContext");
        BroadcastReceiver inner = receivers.computeIfAbsent(receiver, r -> new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                r.onReceive(outer, intent);
            }
        });
        return super.registerReceiver(inner, filter);
    }

    @Override
    @Implementation
    protected void unregisterReceiver(BroadcastReceiver receiver) {
        BroadcastReceiver inner = receivers.remove(receiver);
        super.unregisterReceiver(inner != null ? inner : receiver);
    }
}
