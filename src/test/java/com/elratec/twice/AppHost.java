/*
 * Acts as the platform's service host in Robolectric tests. registerBindings scans the manifest
 * once per Application and calls onBind for every service that declares it, registering the binder
 * with ShadowApplication so bindService connects. dispatch then loops: it pulls recorded start and
 * bind intents, splits them in deliver, and idles the main looper, background loopers and the
 * AsyncTask pool until things settle. All state is static and tied to the current Application, and
 * reset clears it when a new one appears. A test must go through launch, registerBindings or
 * dispatch before service() returns anything. rows and writePng read the resulting screen.
 */
package com.elratec.twice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays the system's part for services under Robolectric, which only records startService and
 * bindService: creates each service once (per Application), delivers started intents to
 * onStartCommand, hands bound connections the service's binder, and waits for background work.
 * Generic (classes come from intents and the manifest), so it compiles before the app's classes.
 */
final class AppHost {

    /** Service bound when a bind intent matches no registered intent (if it is in the manifest). */
    static String defaultBinding = "com.elratec.twice.AudioService";
    /** Longest wait for background work in one dispatch. */
    static long waitMillis = 5000;

    /**
     * The Application that the static maps below belong to; meeting a different one triggers
     * reset.
     */
    private static Application app;
    /**
     * Created services by binary class name, in creation order; serviceFor adds each one at most
     * once.
     */
    private static final Map<String, Service> services = new LinkedHashMap<>();
    /**
     * The last start id given to each service; merge starts at 1 and adds 1 per start.
     */
    private static final Map<String, Integer> startIds = new HashMap<>();
    /**
     * For each service, the filter-equal intents already passed to onBind, so bind never repeats
     * one.
     */
    private static final Map<String, Set<Intent.FilterComparison>> boundIntents = new HashMap<>();
    /**
     * Binder per manifest service name. A stored null means onBind was tried and gave nothing, and
     * containsKey tells that case apart from "never tried".
     */
    private static final Map<String, IBinder> binders = new HashMap<>();
    /**
     * The connections seen at the previous countNewBinds, compared by identity.
     */
    private static final List<ServiceConnection> lastBound = new ArrayList<>();

    private AppHost() {
    }

    /** Builds, sets up and shows the activity with the app's services standing by, then dispatches. */
    static <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent intent) {
        Application application = RuntimeEnvironment.getApplication();
        // Bindings must exist before setup, so bindService calls made during onCreate or onStart
        // find a binder.
        registerBindings(application);
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        // Runs the main-thread work posted by the lifecycle first, so the services it starts or
        // binds are recorded before dispatch reads them.
        shadowOf(Looper.getMainLooper()).idle();
        dispatch(application);
        return controller;
    }

    /**
     * Robolectric's MediaPlayer plays nothing and rejects every data source it was not told
     * about: this makes each source a track of the given length, prepared at once.
     */
    static void acceptAllMedia(int durationMillis) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
    }

    /** The service instance created for cls, or null when none was created yet. */
    static <T extends Service> T service(Class<T> cls) {
        // The key is the binary class name, which is how serviceFor stores it; casting null gives
        // null.
        return cls.cast(services.get(cls.getName()));
    }

    /**
     * Registers, for each manifest service that returns a binder, its binder for bindService:
     * for the plain intent and for each action of its intent filters; the default binding is
     * defaultBinding (else the first such service).
     */
    static void registerBindings(Application application) {
        // State is cleared only when the Application changed, so binders from an earlier call on
        // the same Application are reused below.
        reset(application);
        ShadowApplication shadowApp = shadowOf(application);
        PackageManager pm = application.getPackageManager();
        ServiceInfo[] infos;
        try {
            // GET_SERVICES makes the package manager fill PackageInfo.services from the manifest.
            PackageInfo info = pm.getPackageInfo(application.getPackageName(), PackageManager.GET_SERVICES);
            infos = info.services;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (infos == null) {
            return;
        }
        boolean defaultSet = false;
        for (ServiceInfo si : infos) {
            Class<? extends Service> cls = serviceClass(si.name);
            // A class that fails to load, is not a Service, or inherits onBind only from Service
            // or IntentService is skipped, and no instance is created for it.
            if (cls == null || !declaresOnBind(cls)) {
                continue;
            }
            Intent plain = new Intent(application, cls);
            // onBind runs at most once per service per Application; a stored null is reused, not
            // retried.
            IBinder binder = binders.containsKey(si.name) ? binders.get(si.name) : bind(si.name, plain);
            binders.put(si.name, binder);
            // A null binder registers nothing, so bindService to that service gets no connection.
            if (binder == null) {
                continue;
            }
            ComponentName cn = new ComponentName(application, cls);
            // The registration is per intent, so a later bindService with an equal explicit intent
            // receives this binder.
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(plain, cn, binder);
            for (IntentFilter filter : shadowOf(pm).getIntentFiltersForService(cn)) {
                for (int i = 0; i < filter.countActions(); i++) {
                    // An action together with the component makes a different intent, so each
                    // filter action needs its own registration.
                    Intent withAction = new Intent(filter.getAction(i), null, application, cls);
                    shadowApp.setComponentNameAndServiceForBindServiceForIntent(withAction, cn, binder);
                }
            }
            // The first service with a binder takes the default slot, and the one named by
            // defaultBinding overwrites it. Example: with services A, B (the default) and C in
            // that order, A is set, B replaces it, and C is skipped.
            if (!defaultSet || cls.getName().equals(defaultBinding)) {
                shadowApp.setComponentNameAndServiceForBindService(cn, binder);
                defaultSet = true;
            }
        }
    }

    /**
     * Delivers every recorded startService intent to its service (onStartCommand) and each new
     * bind intent to onBind, then idles the main looper and waits (bounded) for background work,
     * until nothing new is queued.
     */
    static void dispatch(Application application) {
        // Dispatching for a new Application first rebuilds the bindings and forgets the old
        // services.
        if (application != app) {
            registerBindings(application);
        }
        ShadowApplication shadowApp = shadowOf(application);
        // Both the deadline and the cap of 200 delivered intents end the loop, so a service that
        // keeps starting itself cannot hang the test.
        long deadline = System.currentTimeMillis() + waitMillis;
        int delivered = 0;
        int quiet = 0;
        while (System.currentTimeMillis() < deadline && delivered < 200) {
            List<Intent> batch = new ArrayList<>();
            // The whole queue is drained first, so deliver sees the start and bind intents of one
            // round together.
            for (Intent next; (next = shadowApp.getNextStartedService()) != null; ) {
                batch.add(next);
            }
            // The connections made since the previous round; deliver uses this count to tell which
            // intents in the batch are binds.
            int binds = countNewBinds(shadowApp);
            if (!batch.isEmpty()) {
                deliver(application, batch, binds);
                delivered += batch.size();
                quiet = 0;
            }
            // Checking isIdle before idle shows whether the main looper had work, and that counts
            // as activity.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            busy |= drainBackgroundLoopers(deadline);
            busy |= asyncTasksBusy();
            // The loop ends only after five quiet rounds in a row, about 200 ms of 40 ms sleeps,
            // and only if no start was queued during the idle.
            if (!busy && batch.isEmpty() && shadowApp.peekNextStartedService() == null) {
                if (++quiet >= 5) {
                    break;
                }
                sleep(40);
            } else {
                quiet = 0;
                sleep(10);
            }
        }
        // A final idle runs whatever was posted in the last round or after the deadline cut the
        // loop short.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the activity's window into a PNG file (needs @GraphicsMode(NATIVE) on the test). */
    static void writePng(Activity a, File file) {
        View decor = a.getWindow().getDecorView();
        int w = decor.getWidth();
        int h = decor.getHeight();
        // A window that has not been laid out has zero size, so it is measured and laid out at the
        // full display size to give it something to draw.
        if (w == 0 || h == 0) {
            w = a.getResources().getDisplayMetrics().widthPixels;
            h = a.getResources().getDisplayMetrics().heightPixels;
            decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, w, h);
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // getAbsoluteFile resolves a bare file name against the working directory, so the parent
        // is null only for a filesystem root.
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The text of each row of the list (R.id.recycler): the visible TextViews of a row joined
     * with " | ". The rows on screen when all are shown, else each position bound afresh.
     */
    static List<String> rows(Activity a) {
        List<String> rows = new ArrayList<>();
        // The id is looked up by name at run time, so this compiles without the app's R class; 0
        // means no such id exists.
        int id = a.getResources().getIdentifier("recycler", "id", a.getPackageName());
        View view = id == 0 ? null : a.findViewById(id);
        if (!(view instanceof RecyclerView)) {
            return rows;
        }
        RecyclerView list = (RecyclerView) view;
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        if (adapter == null) {
            return rows;
        }
        // If every item has a child view, the children are read. Otherwise each row is bound into
        // a new holder that is never attached. Example: with 12 items and 8 children, all 12 rows
        // are built fresh.
        boolean onScreen = list.getChildCount() >= adapter.getItemCount();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            View row;
            if (onScreen) {
                // Child i is taken to show position i.
                row = list.getChildAt(i);
            } else {
                RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
                adapter.bindViewHolder(holder, i);
                row = holder.itemView;
            }
            List<String> texts = new ArrayList<>();
            collectTexts(row, texts);
            rows.add(String.join(" | ", texts));
        }
        return rows;
    }

    /**
     * Walks depth-first in child order. A view that is INVISIBLE or GONE hides its whole subtree,
     * and empty texts are dropped.
     */
    private static void collectTexts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }

    /** Forgets the services of an earlier Application (each test has its own). */
    private static void reset(Application application) {
        // For the same Application it returns early, so binders and services last across calls
        // within one test.
        if (application == app) {
            return;
        }
        app = application;
        services.clear();
        startIds.clear();
        boundIntents.clear();
        binders.clear();
        lastBound.clear();
    }

    /**
     * Counts connections bound since the last look (the bound list as a multiset, by identity).
     * An unbind and a rebind of the same connection between two looks go unseen: dispatch
     * in between (e.g. after onStop) to keep them apart.
     */
    private static int countNewBinds(ShadowApplication shadowApp) {
        List<ServiceConnection> now = new ArrayList<>(shadowApp.getBoundServiceConnections());
        List<ServiceConnection> fresh = new ArrayList<>(now);
        // Each old entry removes one matching fresh entry, so a connection bound once before and
        // twice now counts once. Example: before [a], now [a, a, b] leaves [a, b], which is 2 new
        // binds.
        for (ServiceConnection old : lastBound) {
            for (int i = 0; i < fresh.size(); i++) {
                if (fresh.get(i) == old) {
                    fresh.remove(i);
                    break;
                }
            }
        }
        // The snapshot is replaced as a whole, so unbound connections drop out of the next
        // comparison.
        lastBound.clear();
        lastBound.addAll(now);
        return fresh.size();
    }

    /**
     * Robolectric records bind intents among the started ones. New connections tell how many of
     * the batch are binds: an intent object recorded twice (started, then bound) counts once as
     * a bind; the rest are the first intents aimed at a service with a binder.
     */
    private static void deliver(Application application, List<Intent> batch, int newBinds) {
        // Two passes mark binds, and together they never mark more than newBinds. Example: batch
        // [s1, b, b] with one object b recorded twice and newBinds 1. The first pass marks the
        // second b, newBinds reaches 0, and the first b goes to onStartCommand.
        boolean[] isBind = new boolean[batch.size()];
        for (int i = 0; i < batch.size() && newBinds > 0; i++) {
            for (int j = 0; j < i; j++) {
                // Every later copy of an intent object is marked as a bind while its first copy
                // stays unmarked, up to newBinds; the first copy stays a start.
                if (batch.get(j) == batch.get(i) && !isBind[j]) {
                    isBind[i] = true;
                    newBinds--;
                    break;
                }
            }
        }
        // Any binds still uncounted go to the earliest unmarked intents whose service has a
        // non-null binder; if there are none, the rest of newBinds is dropped.
        for (int i = 0; i < batch.size() && newBinds > 0; i++) {
            String name = className(application, batch.get(i));
            if (!isBind[i] && name != null && binders.get(name) != null) {
                isBind[i] = true;
                newBinds--;
            }
        }
        for (int i = 0; i < batch.size(); i++) {
            Intent intent = batch.get(i);
            String name = className(application, intent);
            if (name == null) {
                // An intent that resolves to no service is reported and skipped; nothing is
                // thrown.
                System.err.println("AppHost: no service for " + intent);
            } else if (isBind[i]) {
                // A filter-equal intent that was already bound, such as the plain one from
                // registerBindings, does not reach onBind again.
                bind(name, intent);
            } else {
                Service svc = serviceFor(name);
                if (svc != null) {
                    // Start ids count from 1 for each service: the second start of a service gets
                    // 2.
                    int startId = startIds.merge(name, 1, Integer::sum);
                    svc.onStartCommand(intent, 0, startId);
                }
            }
        }
    }

    /** onBind once per filter-equal intent, as the system does. */
    private static IBinder bind(String name, Intent intent) {
        Service svc = serviceFor(name);
        Set<Intent.FilterComparison> seen = boundIntents.computeIfAbsent(name, k -> new HashSet<>());
        // Returns null if no service could be created, or if the intent is filter-equal to one
        // already bound (action, data, type, class, categories; extras are ignored).
        if (svc == null || !seen.add(new Intent.FilterComparison(intent))) {
            return null;
        }
        return svc.onBind(intent);
    }

    private static Service serviceFor(String name) {
        Service svc = services.get(name);
        if (svc == null) {
            Class<? extends Service> cls = serviceClass(name);
            if (cls == null) {
                System.err.println("AppHost: not a service class: " + name);
                return null;
            }
            // create() runs onCreate, so a service is set up on first use, once per Application.
            svc = Robolectric.buildService(cls).create().get();
            services.put(name, svc);
        }
        return svc;
    }

    private static String className(Application application, Intent intent) {
        // An explicit intent names its class; an implicit one is resolved through the package
        // manager and gives null when nothing matches.
        if (intent.getComponent() != null) {
            return intent.getComponent().getClassName();
        }
        ResolveInfo ri = application.getPackageManager().resolveService(intent, 0);
        return ri != null && ri.serviceInfo != null ? ri.serviceInfo.name : null;
    }

    private static Class<? extends Service> serviceClass(String name) {
        try {
            // Class.forName runs the class's static initializers when the class is first loaded.
            Class<?> cls = Class.forName(name);
            return Service.class.isAssignableFrom(cls) ? cls.asSubclass(Service.class) : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** True when the class (below Service / IntentService) declares onBind(Intent). */
    @SuppressWarnings("deprecation")
    private static boolean declaresOnBind(Class<?> cls) {
        // The walk stops before Service and IntentService because both declare onBind themselves,
        // and stopping there keeps every service from looking bindable.
        for (Class<?> c = cls; c != null && c != Service.class && c != IntentService.class; c = c.getSuperclass()) {
            try {
                c.getDeclaredMethod("onBind", Intent.class);
                return true;
            } catch (NoSuchMethodException e) {
                // look further up
            }
        }
        return false;
    }

    /**
     * Waits until every live background looper has handled what was queued before now.
     * Returns true when one of them had to be waited for.
     */
    private static boolean drainBackgroundLoopers(long deadline) {
        boolean waited = false;
        for (Looper looper : new ArrayList<>(ShadowLooper.getAllLoopers())) {
            // dispatch idles the main looper itself, and the looper of a finished thread never
            // runs posts.
            if (looper == Looper.getMainLooper() || !looper.getThread().isAlive()) {
                continue;
            }
            CountDownLatch done = new CountDownLatch(1);
            // post fails on a looper that is quitting, and such a looper is skipped.
            if (!new Handler(looper).post(done::countDown)) {
                continue;
            }
            try {
                // A 5 ms grace keeps an already idle looper from counting as busy. After that it
                // waits up to the deadline, at least 1 ms, because the deadline may have passed.
                if (!done.await(5, TimeUnit.MILLISECONDS)) {
                    waited = true;
                    done.await(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag so that the caller sees it.
                Thread.currentThread().interrupt();
                return waited;
            }
        }
        return waited;
    }

    @SuppressWarnings("deprecation")
    private static boolean asyncTasksBusy() {
        // Only a ThreadPoolExecutor exposes its active count and queue; any other executor is
        // reported as idle.
        if (AsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor) {
            ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
        }
        return false;
    }

    /**
     * Swallows the interruption but keeps the thread's flag set.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
