package com.galdatec.cookaroundyou;

import static org.junit.Assert.*;

import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.Test;

public class SmokeTest extends AppTest {
    @Test
    public void newUserGoesToTutorialThenOtp() {
        launch(SplashScreen.class, new Intent(app, SplashScreen.class));
        TutorialScreen tutorial = next(TutorialScreen.class);
        click(tutorial.getWindow().getDecorView(), R.id.tutorial_continue);
        next(OTPScreen.class);
    }

    @Test
    public void registeredUserSeesHome() throws Exception {
        String seller = newUser("Asha", "Green Towers");
        String buyer = newUser("Ravi", "Green Towers");
        MainScreen main = startAs(buyer);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        waitUntil("feed", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        System.out.println("ITEMS " + list.getAdapter().getItemCount());
    }
}
