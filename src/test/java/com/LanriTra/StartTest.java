package com.LanriTra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

    @Test
    public void withoutCredentialsTheLaunchScreenOpensLogin() throws Exception {
        LaunchScreenActivity launch = Robolectric.setupActivity(LaunchScreenActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
