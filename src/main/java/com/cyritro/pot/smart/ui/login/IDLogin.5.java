package com.cyritro.pot.smart.ui.login;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.cyritro.pot.smart.common.data.StartingInfo;
import com.cyritro.pot.smart.ui.SmartPageActivity;

import decoder.StringDecoder;
import java.util.Timer;

public class IDLogin extends SmartPageActivity implements View.OnClickListener, View.OnFocusChangeListener {
    
    private View hintView;
    
    private TextView idErrorText;
    
    private Timer timer;
    
    private String password;
    
    private EditText idInput;
    
    // Clears the entered value and error text, and shows the hint again
    private void resetInput() {
        // Only the stored password field is cleared here; the text inside idInput is left as it
        // is.
        this.password = null;
        this.idErrorText.setText("");
        // The literal 0 is View.VISIBLE, so the hint shows again whenever the input is reset.
        this.hintView.setVisibility(0);
    }
    
    private void openFirstWebAction() {
        // The key is decoded at call time, then passed to the shared StartingInfo instance to
        // choose the page that goPage opens.
        goPage(StartingInfo.getInstance().getIWebAction(StringDecoder.decode("\u381aQ868AA+BRLK&M~R=p*LOP")));
    }
    
    private void openSecondWebAction() {
        goPage(StartingInfo.getInstance().getIWebAction(StringDecoder.decode("\u3637l]fm!NYI43s7mXmG@M")));
    }
}
