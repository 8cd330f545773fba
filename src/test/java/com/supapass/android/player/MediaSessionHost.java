/*
 * Robolectric shadows that connect media sessions with their controllers through two static lists
 * and matching of session tokens. A session registers itself when constructed and stores its
 * callback, metadata and state. Metadata and state changes are copied into every controller whose
 * token matches and posted to that controller's callbacks on the main looper. A controller built
 * later copies the current metadata and state on construction. Transport controls find their
 * owning controller, look up its session and post the matching callback method on the session's
 * handler.
 */
package com.supapass.android.player;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's media session service, which Robolectric does not run: a controller's transport
 * controls reach its session's callback, and the session's metadata and state reach its
 * controllers. Tests that play use these shadows.
 */
public final class MediaSessionHost {
    /**
     * Static lists shared by all shadows within a test run; the Resetter clears both between
     * tests.
     */
    private static final List<Session> sessions = new ArrayList<>();
    private static final List<Controller> controllers = new ArrayList<>();

    private MediaSessionHost() {
    }

    /**
     * Linear search by token equality. It returns null for a token whose session was released or
     * never created.
     */
    private static Session sessionFor(MediaSession.Token token) {
        for (Session session : sessions) {
            if (session.realSession.getSessionToken().equals(token)) {
                return session;
            }
        }
        return null;
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject
        private MediaSession realSession;
        private MediaSession.Callback callback;
        private Handler handler;
        private MediaMetadata metadata;
        private PlaybackState state;

        @Override
        @Implementation
        protected void __constructor__(Context context, String tag) {
            super.__constructor__(context, tag);
            // Registered on construction so that controllers and transport controls made later can
            // find it by token.
            sessions.add(this);
        }

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            this.callback = callback;
            // Without a handler the main looper is used, so dispatch always has somewhere to post
            // once a callback is set.
            this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            // Stored so that a controller constructed later can copy it.
            this.metadata = metadata;
            for (Controller controller : controllersOf(this)) {
                controller.setMetadata(metadata);
                for (MediaController.Callback callback : controller.getCallbacks()) {
                    // The shadow's state is updated at once, while each callback is posted to run
                    // when the main looper processes it.
                    new Handler(Looper.getMainLooper()).post(() -> callback.onMetadataChanged(metadata));
                }
            }
        }

        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            this.state = state;
            for (Controller controller : controllersOf(this)) {
                controller.setPlaybackState(state);
                for (MediaController.Callback callback : controller.getCallbacks()) {
                    new Handler(Looper.getMainLooper()).post(() -> callback.onPlaybackStateChanged(state));
                }
            }
        }

        @Implementation
        protected void release() {
            // Removal makes sessionFor return null for its token, so remaining controllers stop
            // receiving updates and their transport calls do nothing.
            sessions.remove(this);
        }

        @Resetter
        public static void reset() {
            // Runs between tests so that sessions and controllers from one test do not receive
            // calls from the next.
            ShadowMediaSession.reset();
            sessions.clear();
            controllers.clear();
        }

        /**
         * Nothing is posted until setCallback has run, which is also when the handler is assigned.
         */
        private void dispatch(java.util.function.Consumer<MediaSession.Callback> call) {
            if (callback != null) {
                handler.post(() -> call.accept(callback));
            }
        }
    }

    /**
     * Matches by comparing the Session object that each controller's token resolves to, by
     * identity.
     */
    private static List<Controller> controllersOf(Session session) {
        final List<Controller> found = new ArrayList<>();
        for (Controller controller : controllers) {
            if (sessionFor(controller.realController.getSessionToken()) == session) {
                found.add(controller);
            }
        }
        return found;
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject
        private MediaController realController;

        @Override
        @Implementation
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            controllers.add(this);
            // The session may not exist yet or may have been released, in which case the
            // controller keeps its defaults.
            final Session session = sessionFor(token);
            if (session != null) {
                setMetadata(session.metadata);
                // Either value may still be null if the session has not set it.
                setPlaybackState(session.state);
            }
        }
    }

    @Implements(className = "android.media.session.MediaController$TransportControls")
    public static class TransportControls {
        @RealObject
        private Object realControls;

        private void dispatch(java.util.function.Consumer<MediaSession.Callback> call) {
            // this$0 is the inner class's reference to the MediaController that owns these
            // controls.
            final MediaController controller = ReflectionHelpers.getField(realControls, "this$0");
            final Session session = sessionFor(controller.getSessionToken());
            if (session != null) {
                // The call is dropped when no live session has the controller's token.
                session.dispatch(call);
            }
        }

        @Implementation
        protected void play() {
            dispatch(MediaSession.Callback::onPlay);
        }

        @Implementation
        protected void pause() {
            dispatch(MediaSession.Callback::onPause);
        }

        @Implementation
        protected void stop() {
            dispatch(MediaSession.Callback::onStop);
        }

        @Implementation
        protected void skipToNext() {
            dispatch(MediaSession.Callback::onSkipToNext);
        }

        @Implementation
        protected void skipToPrevious() {
            dispatch(MediaSession.Callback::onSkipToPrevious);
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            // The arguments are captured by the lambda and passed on unchanged when the post runs.
            dispatch(callback -> callback.onPlayFromMediaId(mediaId, extras));
        }

        @Implementation
        protected void sendCustomAction(String action, Bundle args) {
            dispatch(callback -> callback.onCustomAction(action, args));
        }
    }
}
