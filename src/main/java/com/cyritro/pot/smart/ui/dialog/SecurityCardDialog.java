/*
 * Shows a security card image with markers placed over it according to cardInfo. onCreate sets up
 * a dimmed, untitled, transparent window and inflates the card layout. For each group whose TYPES
 * or TYPEK value is "EXIST" it moves that group's markers by changing their layout margins;
 * otherwise it hides them. The position methods look views up with findViewById, so they only work
 * after setContentView.
 */
package com.cyritro.pot.smart.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.cyritro.pot.smart.R;
import com.cyritro.smart.common.util.UIUtil;

import org.json.JSONObject;

public class SecurityCardDialog extends Dialog {

    private Context context;
    private JSONObject cardInfo;

    public SecurityCardDialog(Context context, JSONObject cardInfo) {
        super(context);
        this.context = context;
        this.cardInfo = cardInfo;
    }

    /**
     * Places the three serial markers from the 1-based values S1 to S3, using a step of 9dp
     * converted to pixels; for example, S2 of "4" gives index 3 and a left margin of 27dp. Each
     * value must be a numeric string, because optString returns "" for a missing key and parseInt
     * then throws.
     */
    private void positionSerialNumbers() {
        int _20dp = UIUtil.dipToPixel(this.context, 9);
        View vw_serial_num1 = findViewById(R.id.vw_serial_num1);
        int index = Integer.parseInt(cardInfo.optString("S1")) - 1;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vw_serial_num1.getLayoutParams();
        // The view's existing LayoutParams object is changed in place, which takes effect because
        // this runs in onCreate before the first layout pass.
        params.leftMargin = _20dp * index;

        View vw_serial_num2 = findViewById(R.id.vw_serial_num2);
        index = Integer.parseInt(cardInfo.optString("S2")) - 1;
        params = (RelativeLayout.LayoutParams) vw_serial_num2.getLayoutParams();
        params.leftMargin = _20dp * index;

        View vw_serial_num3 = findViewById(R.id.vw_serial_num3);
        index = Integer.parseInt(cardInfo.optString("S3")) - 1;
        params = (RelativeLayout.LayoutParams) vw_serial_num3.getLayoutParams();
        params.leftMargin = _20dp * index;
    }

    /**
     * Places the two card markers from the 1-based values K1 and K2 on a grid of seven rows per
     * column, with columns 48dp apart and rows 16dp apart. For example, K1 of "10" gives index 9,
     * which is column 1 and row 2, so the margins are 48dp left and 32dp top.
     */
    private void positionCardNumbers() {
        View vw_card_num1 = findViewById(R.id.vw_card_num1);
        int index = Integer.parseInt(cardInfo.optString("K1")) - 1;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vw_card_num1.getLayoutParams();
        params.leftMargin = UIUtil.dipToPixel(this.context, 48) * (index / 7);
        params.topMargin = UIUtil.dipToPixel(this.context, 16 ) * (index % 7);

        View vw_card_num2 = findViewById(R.id.vw_card_num2);
        index = Integer.parseInt(cardInfo.optString("K2")) - 1;
        params = (RelativeLayout.LayoutParams) vw_card_num2.getLayoutParams();
        // The second marker sits 13dp further right than the first marker would in the same cell.
        params.leftMargin = UIUtil.dipToPixel(this.context, 48) * (index / 7) + UIUtil.dipToPixel(this.context, 13);
        params.topMargin = UIUtil.dipToPixel(this.context, 16 ) * (index % 7);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestFeature has to come before setContentView, which is called below.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setGravity(Gravity.CENTER_HORIZONTAL);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); // dim
        // Window Background transparent 설정
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Tapping outside the dialog or pressing back cancels it.
        setCanceledOnTouchOutside(true);
        setCancelable(true);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mainLayout = inflater.inflate(R.layout.popup_security_card, null);

        setContentView(mainLayout);

        // 닫기 버튼 이벤트 처리
        mainLayout.findViewById(R.id.ll_btn_close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dismiss();
            }
        });

        // 시리얼 번호
        if (cardInfo.optString("TYPES").equals("EXIST")) {
            positionSerialNumbers();
        } else {
            findViewById(R.id.vw_serial_num1).setVisibility(View.GONE);
            findViewById(R.id.vw_serial_num2).setVisibility(View.GONE);
            findViewById(R.id.vw_serial_num3).setVisibility(View.GONE);
        }

        // 카드입력
        if (cardInfo.optString("TYPEK").equals("EXIST")) {
              positionCardNumbers();
        } else {
            findViewById(R.id.vw_card_num1).setVisibility(View.GONE);
            findViewById(R.id.vw_card_num2).setVisibility(View.GONE);
        }

    }

}
