/*
 * Checks three things: the up button leads back to the main menu, TimeFormatter's m:ss and h:mm:ss
 * output, and that BlinkTimer ticks on the main looper only between start and stop.
 */
package com.mivorio.dev341420.app748147;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {

    @Test
    public void upFromAScreenGoesBackToTheMainMenu() {
        new ServiceHost().bindable(AudioService.class);
        Audio272792 screen = Robolectric.setupActivity(Audio272792.class);
        // android.R.id.home is the action bar's up item. A true return means the screen handled it
        // itself.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MivorioMainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void timesAreMinutesAndSecondsThenHours() {
        // A negative time is shown as zero.
        assertEquals("0:00", TimeFormatter.format(-1));
        // 65999 ms is 65.999 s, and it formats as 1:05. So seconds are truncated, not rounded, and
        // padded to two digits.
        assertEquals("1:05", TimeFormatter.format(65999));
        // 3601000 ms is 1 h 0 min 1 s. From one hour on, the format gains an hours field and pads
        // the minutes to two digits.
        assertEquals("1:00:01", TimeFormatter.format(3601000));
    }

    @Test
    public void blinkTimerTicksOncePerPeriodUntilStopped() {
        AtomicInteger ticks = new AtomicInteger();
        BlinkTimer timer = new BlinkTimer(ticks::incrementAndGet);
        timer.start();
        // start is called a second time on purpose. The count still reaches exactly 2 in 1000 ms
        // of looper time, so the repeat call must not schedule a second chain of ticks.
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, ticks.get());
        timer.stop();
        // After stop, another 1000 ms of looper time must add no ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, ticks.get());
    }
}
