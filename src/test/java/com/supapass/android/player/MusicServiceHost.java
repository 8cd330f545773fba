package com.supapass.android.player;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.media.MediaBrowserServiceCompat;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in binding MusicService: Robolectric binds no service by itself, so the service
 * is created here and its binder handed out for the media browser's intent.
 */
public final class MusicServiceHost {
    private MusicServiceHost() {
    }

    public static ServiceController<MusicService> bindForMediaBrowser() {
        final Application application = RuntimeEnvironment.getApplication();
        final ServiceController<MusicService> service = Robolectric.buildService(MusicService.class).create();
        final ComponentName component = new ComponentName(application, MusicService.class);
        final Intent browserIntent = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(component);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(browserIntent, component,
                service.get().onBind(browserIntent));
        return service;
    }
}
