/*
 * Robolectric test that builds and starts PasscodeActivity through setupActivity. It walks the
 * view tree, printing each checkbox's state as [x] or [ ] and each shown text, then draws the
 * decor view into target/main-screen.png. NATIVE graphics mode makes that drawing produce real
 * pixels.
 */
package polis.app.callrecorder.pro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import polis.app.callrecorder.pro.passcode.PasscodeActivity;

/**
 * The start: Android launches PasscodeActivity; here Robolectric is the host. This builds it,
 * prints the texts on its screen and draws it into target/main-screen.png.
 * Run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        PasscodeActivity activity = Robolectric.setupActivity(PasscodeActivity.class);
        View screen = activity.getWindow().getDecorView();
        print(screen);
        // The bitmap is sized from the decor view, so setupActivity must already have laid the
        // view out.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen drawn into target/main-screen.png");
    }

    private static void print(View view) {
        // The CheckBox test comes first because CheckBox is a TextView; in the other order the
        // toggle would print its label instead of its state.
        if (view instanceof CheckBox)
            System.out.println("[" + (((CheckBox) view).isChecked() ? "x" : " ") + "] recording");
        else if (view instanceof TextView && view.isShown())
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
