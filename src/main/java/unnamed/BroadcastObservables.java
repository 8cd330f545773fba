/*
 * Wraps LocalBroadcastManager so each subscriber gets its own receiver for the given filter; the
 * Observable never completes on its own.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import rx.Emitter;
import rx.Observable;
import rx.functions.Action1;
import rx.functions.Cancellable;

/**
 * Local broadcasts as an Observable: the receiver is registered on subscribe and unregistered on
 * unsubscribe.
 */
public final class BroadcastObservables {

    private BroadcastObservables() {
    }

    public static Observable<Intent> fromLocalBroadcast(final Context context, final IntentFilter intentFilter) {
        // Observable.create runs this once per subscription, so two subscribers register two
        // receivers and each sees every matching intent.
        return Observable.create(new Action1<Emitter<Intent>>() {
            @Override
            public void call(final Emitter<Intent> emitter) {
                final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
                final BroadcastReceiver receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // With BUFFER backpressure, intents arriving faster than the subscriber
                        // requests them are queued, not dropped.
                        emitter.onNext(intent);
                    }
                };
                broadcastManager.registerReceiver(receiver, intentFilter);
                // The cancellation runs on unsubscribe and unregisters this subscription's
                // receiver, so no receiver outlives its subscriber.
                emitter.setCancellation(new Cancellable() {
                    @Override
                    public void cancel() {
                        broadcastManager.unregisterReceiver(receiver);
                    }
                });
            }
        }, Emitter.BackpressureMode.BUFFER);
    }
}
