/*
 * The start command (see README): runs the app on the device stand-in. It starts MainActivity,
 * prints the screen, taps Start, lets the app run for -Dseconds=N seconds (default 15), taps Stop,
 * and prints the files written under the RxLogger folder and the lines of the CSV log. With
 * -Dinterval=MS, config.xml on the device sets the main log interval before the app starts.
 */
package com.zalvidor.rxlogger.device;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zalvidor.rxlogger.main.MainActivity;
import com.zalvidor.rxlogger.main.R;
import com.zalvidor.rxlogger.main.RxLoggerService;
import com.zalvidor.rxlogger.main.XMLConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RxLoggerDevice {

    @Test
    public void run() throws IOException {
        int seconds = Integer.getInteger("seconds", 15);
        Device device = new Device();
        String interval = System.getProperty("interval");
        if (interval != null) {
            Bundle main = new Bundle();
            main.putInt("Log interval (msec)", Integer.parseInt(interval));
            Bundle config = new Bundle();
            config.putBundle("Main", main);
            new XMLConfig(RxLoggerService.CONFIG_PATH).export(config);
        }
        MainActivity main = device.launch().get();
        System.out.println("== Screen: " + main.getTitle());
        printButtons(main.getWindow().getDecorView());

        System.out.println("== Tap Start, run " + seconds + " s");
        main.findViewById(R.id.start_button).performClick();
        device.run(seconds * 1000L);
        System.out.println("== Title: " + main.getTitle());
        System.out.println("== Tap Stop");
        main.findViewById(R.id.stop_button).performClick();
        device.run(2000);
        device.shutdown();

        File root = new File(Device.SDCARD, "RxLogger");
        System.out.println("== Files under " + root);
        try (Stream<Path> files = Files.walk(root.toPath())) {
            files.filter(Files::isRegularFile).forEach(p ->
                    System.out.println(root.toPath().relativize(p) + "  " + p.toFile().length() + " bytes"));
        }
        try (Stream<Path> files = Files.list(root.toPath())) {
            for (Path csv : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".csv"))::iterator) {
                System.out.println("== " + csv.getFileName());
                Files.readAllLines(csv).forEach(System.out::println);
            }
        }
    }

    private static void printButtons(View v) {
        if (v instanceof Button) {
            System.out.println("[ " + ((Button) v).getText() + " ]");
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                printButtons(g.getChildAt(i));
            }
        }
    }
}
