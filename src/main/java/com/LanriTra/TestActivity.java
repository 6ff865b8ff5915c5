/*
 * Debug screen. The button sends a cost request for a new order that has only the user's full name
 * set. Whatever comes back, whether the response text or the error message, is shown in the
 * TextView.
 */
package com.LanriTra;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.LanriTra.Interfaces.ApiCommunicatorReceiver;
import com.LanriTra.Models.Order;
import com.LanriTra.Tools.ServerCommunicator;

public class TestActivity extends Activity implements ApiCommunicatorReceiver {

    Button run;
    TextView text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        run = (Button) findViewById(R.id.run);
        text = (TextView) findViewById(R.id.tv);

        run.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Order order = new Order();
                order.setUserFullname("Tester");

                // Logs the size of the new order's route before the request is sent.
                Log.d("1488", "" + order.getRoute().size());
                ServerCommunicator.getOrderCost(TestActivity.this, order);
            }
        });
    }


    @Override
    public void receiveResponse(String responseString, String tag) {
        // Shows the raw response whatever its tag, since this screen makes only one kind of
        // request.
        text.setText(responseString);

    }

    @Override
    public void receiveError(int error, String errorMesagge, String tag) {
        text.setText(errorMesagge);

    }

}
