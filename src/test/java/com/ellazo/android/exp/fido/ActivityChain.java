/*
 * Keeps a stack of ActivityControllers with the host at index 0 and moves it on by one event per
 * step. Each step first idles the main looper. It then does one of three things: builds the next
 * activity the top one started, unwinds one finishing activity and passes on its result, or
 * answers a waiting fingerprint dialog. waitFor and runUntil repeat step, sleeping 10 ms whenever
 * nothing happened, until a condition holds or time runs out. Tests read started to see which
 * activities ran.
 */
package com.ellazo.android.exp.fido;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;

import com.ellazo.android.exp.fido.authenticator.local.NormalVerificationActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives the FIDO activity chain as the device does: each activity that the top activity starts
 * is created (with the caller's package as calling package when started for a result), and each
 * activity that finishes hands its result to the one that started it. The main looper is idled
 * while the background HTTP and AsyncTask work goes on. A fingerprint dialog is answered by a
 * touch of an enrolled finger (Robolectric's FingerprintManager shadow) when touchFinger is set.
 */
public final class ActivityChain {

    /**
     * One activity of the chain: its controller and the request code it was started with (negative
     * for a plain start and for the host). It also holds the results handed to it by finished
     * activities above it, kept until it is back on top.
     */
    private static final class Node {
        final ActivityController<? extends Activity> controller;
        final Activity activity;
        final int requestCode;
        final List<Object[]> results = new ArrayList<>();

        Node(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.activity = controller.get();
            this.requestCode = requestCode;
        }
    }

    private final List<Node> stack = new ArrayList<>();
    final List<String> started = new ArrayList<>();
    boolean touchFinger = true;
    /**
     * The last verification activity that got a touch, so each instance is touched once only.
     */
    private Activity touched;

    ActivityChain(ActivityController<? extends Activity> host) {
        stack.add(new Node(host, -1));
    }

    Activity host() {
        return stack.get(0).activity;
    }

    Activity top() {
        return stack.get(stack.size() - 1).activity;
    }

    /** Runs the chain until done() holds and every activity of the chain has finished; fails after timeoutMs. */
    public void runUntil(BooleanSupplier done, long timeoutMs) throws Exception {
        // stack.size() == 1 means only the host is left, so a done signal that arrives while an
        // activity is still open keeps the loop running.
        waitFor(() -> done.getAsBoolean() && stack.size() == 1, timeoutMs);
    }

    /** Runs the chain until condition() holds; fails after timeoutMs. */
    void waitFor(BooleanSupplier condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("chain did not finish; started " + started + ", top " + top());
            }
            // Sleep only when the round did nothing, so background HTTP or AsyncTask threads get
            // time to post their next work.
            if (!step()) {
                Thread.sleep(10);
            }
        }
        // A final idle runs anything posted in the round that met the condition.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One round; true when something happened. */
    @SuppressWarnings("unchecked")
    private boolean step() {
        shadowOf(Looper.getMainLooper()).idle();
        boolean busy = false;
        // A start made by the top activity; a plain startActivity shows up here too, with a
        // negative request code. The next line drains the same start from the plain started queue,
        // so both queues stay in step.
        ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
        if (next != null) {
            shadowOf(top()).getNextStartedActivity();
            busy = true;
            Intent intent = next.intent;
            started.add(intent.getComponent().getShortClassName());
            Node parent = stack.get(stack.size() - 1);
            // The caller leaves the foreground as on a device, unless it is already finishing, in
            // which case the unwinding branch handles it later.
            if (!parent.activity.isFinishing()) {
                parent.controller.pause().stop();
            }
            try {
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
                // Only a start for a result gets a calling package, as getCallingPackage behaves
                // on a device.
                if (next.requestCode >= 0) {
                    shadowOf(c.get()).setCallingPackage(parent.activity.getPackageName());
                }
                stack.add(new Node(c, next.requestCode));
                c.setup();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // One start per round, so each new activity settles before the next event is handled.
            return true;
        }
        // A finished activity hands its result to the one below it, which gets it when it is
        // back on top (restart, result, resume), as on the device.
        for (int i = stack.size() - 1; i > 0; i--) {
            Node n = stack.get(i);
            if (!n.activity.isFinishing()) {
                continue;
            }
            busy = true;
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            Node below = stack.get(i - 1);
            // A plain start hands back no result. For example, if the host starts A with request 5
            // and A finishes with RESULT_OK, A's node is removed and {5, RESULT_OK, intent} is
            // queued on the host, which then gets restart, onActivityResult and resume.
            if (n.requestCode >= 0) {
                ShadowActivity s = shadowOf(n.activity);
                below.results.add(new Object[]{n.requestCode, s.getResultCode(), s.getResultIntent()});
            }
            n.controller.pause();
            // The one below comes back only when the finished activity was on top; if a middle one
            // finished, its result waits on the node below until the activity above that is
            // unwound.
            if (wasTop && !below.activity.isFinishing()) {
                below.controller.restart();
                for (Object[] r : below.results) {
                    shadowOf(below.activity).callOnActivityResult((Integer) r[0], (Integer) r[1], (Intent) r[2]);
                }
                below.results.clear();
                // An activity that finished in onActivityResult is not resumed; the next round
                // unwinds it.
                if (!below.activity.isFinishing()) {
                    below.controller.resume();
                }
            }
            // The finished activity is stopped and destroyed only after the one below has come
            // back, the order a device uses.
            n.controller.stop().destroy();
            return true;
        }
        // Each verification activity gets one successful touch through Robolectric's fingerprint
        // manager shadow.
        if (touchFinger && top() instanceof NormalVerificationActivity && touched != top()) {
            FingerprintManager fm = top().getSystemService(FingerprintManager.class);
            try {
                ((ShadowFingerprintManager) Shadow.extract(fm)).authenticationSucceeds();
                // Recorded only after the touch went through, so a dialog that was not yet
                // listening is tried again next round.
                touched = top();
                busy = true;
            } catch (IllegalStateException notListening) {
                // the dialog is not listening yet
            }
        }
        return busy;
    }
}
