package phone.radiation.alert.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import phone.radiation.alert.R;

/**
 * Says what the app does. MainActivity opens it from its about button.
 */
public class AboutNewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
