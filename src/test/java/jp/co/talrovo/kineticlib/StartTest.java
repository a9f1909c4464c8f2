/*
 * Checks how GameActivity drives the native side. Launching must create a KineticNativeInterface
 * and call init, create, start and resume on it in that order. It must also put the engine's root
 * layout first in the content view, with the game view inside it. Each later activity callback
 * (options menu, back, low memory, new intent, pause, stop, restart, destroy) must reach its
 * matching Jni method.
 */
package jp.co.talrovo.kineticlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.mockConstruction;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InOrder;
import org.mockito.MockedConstruction;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void tearDown() {
        Launch.stopServer();
    }

    @Test
    public void startRunsEveryStepThenTheEngineAndItsLifecycle() throws Exception {
        KineticNativeInterface engineSide;
        ActivityController<GameActivity> controller;
        // Inside the try block, mockConstruction makes every KineticNativeInterface built during
        // launch a mock. The first one constructed is taken as the engine's.
        try (MockedConstruction<KineticNativeInterface> natives = mockConstruction(KineticNativeInterface.class)) {
            controller = Launch.launch();
            engineSide = natives.constructed().get(0);
        }
        KineticEngine engine = Launch.engine(controller.get());
        InOrder order = inOrder(engineSide);
        order.verify(engineSide).JniOnInit("kinetic");
        order.verify(engineSide).JniOnCreate(1);
        order.verify(engineSide).JniOnStart();
        order.verify(engineSide).JniOnResume();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        assertSame(engine.rootLayout, content.getChildAt(0));
        assertTrue(engine.gameView.getParent() == engine.rootLayout);

        controller.get().onCreateOptionsMenu(null);
        verify(engineSide).JniOnCreateOptionsMenu();
        controller.get().onBackPressed();
        verify(engineSide).JniOnBackPressed();
        controller.get().onLowMemory();
        verify(engineSide).JniOnLowMemory();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("kinetic://open?x=1")));
        verify(engineSide).JniOnNewIntentUri("kinetic://open?x=1");
        controller.pause().stop();
        verify(engineSide).JniOnPause();
        verify(engineSide).JniOnStop();
        // Restarting after stop resumes the activity a second time. Invocations are counted
        // through mockingDetails, and the count must reach 2 for JniOnResume.
        controller.restart().start().resume();
        assertEquals(2, org.mockito.Mockito.mockingDetails(engineSide).getInvocations().stream()
                .filter(i -> i.getMethod().getName().equals("JniOnResume")).count());
        controller.pause().stop().destroy();
        verify(engineSide).JniOnDestroy();
    }
}
