package com.dalnolia.lagusholawatmerdupenyejukhatioffline;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app's screens under Robolectric, which stands for the Android host here, twice each
 * (a first start, then a start after it), and prints the texts that each shows. Run it with
 * mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        for (Class<? extends Activity> screen : Host.SCREENS) {
            for (int start = 1; start <= 2; start++) {
                ActivityController<? extends Activity> controller = new Host().launch(screen);
                System.out.println(screen.getSimpleName() + ", start " + start + ":");
                for (String text : Host.texts(controller.get().getWindow().getDecorView())) {
                    System.out.println("  " + text);
                }
                controller.pause().stop().destroy();
            }
        }
    }
}
