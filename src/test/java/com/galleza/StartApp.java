package com.galleza;

import java.io.File;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (not one of the tests: its name is outside surefire's default includes):
 * {@code mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false}. JobTestBase starts
 * the stand-in server and points the app at it; the app then runs from the manifest's launcher
 * activity until nothing new happens. Each screen and dialog is printed and saved as
 * target/screens/NN-name.png. No dialog is answered.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp extends JobTestBase {

    @Test
    public void start() throws Exception {
        System.out.println("stand-in server: " + server().baseUrl());
        final File screens = new File("target/screens");
        final File[] old = screens.listFiles();
        if (old != null) for (File png : old) png.delete();
        runner = new AppRunner(screens);
        runner.launch();
        runner.runUntilQuiet();
    }
}
