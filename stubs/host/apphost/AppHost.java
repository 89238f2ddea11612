package apphost;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command's host (`mvn -B test -Dtest=AppHost`): runs the app from its manifest launcher
 * under Robolectric against the API replacement, prints the texts of the screen it reaches and
 * writes a picture of it to target/app-screen.png. It does the host's part only.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void start() throws Exception {
        Activity screen = AppDriver.launch();
        AppDriver.settle();
        System.out.println("Screen: " + screen.getClass().getName());
        System.out.println(AppDriver.texts(screen.getWindow().getDecorView()));
        for (Marker pin : AppDriver.map((FragmentActivity) screen).getMarkers()) {
            System.out.println("Pin " + pin.getPosition().latitude + "," + pin.getPosition().longitude
                    + " " + pin.getTitle() + (pin.isVisible() ? "" : " (hidden)"));
        }
        AppDriver.snapshot(screen, new File("target/app-screen.png"));
    }
}
