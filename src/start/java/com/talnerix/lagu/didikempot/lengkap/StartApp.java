/*
 * Runs the app in the test JVM as a device would: the track server stays up for the whole run and
 * is stopped in the finally block even when a screen throws. Each launcher screen is created, the
 * services it started are run, every row of its first RecyclerView is bound and printed, and then
 * the first row is tapped. The tap's result is read from Robolectric's queue of started services,
 * and those services are then run as well. runStartedServices and findList hold no state of their
 * own; everything flows through the application shadow's service queue and the main looper.
 */
package com.talnerix.lagu.didikempot.lengkap;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.util.List;

import trackserver.TrackServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): runs the app under Robolectric, the host here. It starts the stub
 * track server (stubs/), launches each launcher activity of the manifest, and does the host's part
 * and no more: it starts each service that the app starts, in turn, as Android would (an
 * IntentService's onHandleIntent, another service's onStartCommand) and gives Robolectric's
 * MediaPlayer the URL that AudioService is asked to play. It prints what each screen lists and what
 * a tap on its first track did.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        HttpServer server = TrackServer.start(TrackServer.DEFAULT_PORT);
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            // Only activities of this package that answer MAIN with the LAUNCHER category are run,
            // in the order the package manager returns them.
            List<ResolveInfo> screens = app.getPackageManager().queryIntentActivities(launcher, 0);
            for (ResolveInfo screen : screens) {
                run(Class.forName(screen.activityInfo.name).asSubclass(Activity.class));
            }
        } finally {
            server.stop(0);
        }
    }

    private void run(Class<? extends Activity> screen) throws Exception {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        // Runs whatever the screen started while it was being created, before its list is read.
        runStartedServices();
        // Takes the first RecyclerView found depth-first; when the screen has none, the null
        // result makes getAdapter throw.
        RecyclerView list = findList(activity.getWindow().getDecorView());
        System.out.println(screen.getSimpleName() + " lists:");
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Binding holders by hand reads every row, even ones that would not fit on screen; the
            // cast assumes each row view is a TextView.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            System.out.println("  " + (i + 1) + ". " + ((TextView) holder.itemView).getText());
        }
        // Without a measure and layout pass the RecyclerView has no child views, and getChildAt(0)
        // would return null; the list must therefore hold at least one row here.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 800);
        list.getChildAt(0).performClick();
        // Polls every 50 ms for at most ten seconds, idling the main looper each time so callbacks
        // posted from other threads run and can start a service.
        long deadline = System.currentTimeMillis() + 10000;
        while (shadowOf(app).peekNextStartedService() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // peek leaves the intent queued, so the runStartedServices call below still starts it.
        Intent play = shadowOf(app).peekNextStartedService();
        System.out.println("  tap on the first track: "
                + (play == null ? "nothing started" : "AudioService asked to play " + play.getData()));
        runStartedServices();
        activity.finish();
    }

    /** Starts each service that the app asked for, in turn, until none is left. */
    private void runStartedServices() throws Exception {
        // onHandleIntent is protected, so it is reached by reflection and made accessible.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        // getNextStartedService removes each intent it returns; services started while one runs
        // join the queue and are taken by the same loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends android.app.Service> service =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Service.class);
            if (IntentService.class.isAssignableFrom(service)) {
                // The IntentService's work runs directly on this thread instead of on its own
                // worker thread.
                onHandleIntent.invoke(Robolectric.buildService(service, intent).create().get(), intent);
            } else {
                // Registers a 1000 ms track with no preparation delay for the requested URL,
                // because Robolectric's MediaPlayer has no media info for a data source it has not
                // been told about.
                if (intent.getData() != null) {
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(intent.getDataString()),
                            new ShadowMediaPlayer.MediaInfo(1000, 0));
                }
                Robolectric.buildService(service, intent).create().startCommand(0, 1);
            }
            // Lets anything the service posted to the main thread run before the next intent is
            // taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static RecyclerView findList(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
