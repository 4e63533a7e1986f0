/*
 * Lets the user pick one of six places in a bottom popup and reports the choice as an index. Each
 * row click clears every icon, highlights the clicked one and stores its index; the confirm label
 * passes the stored index to the confirm listener. setSelectItem preselects a row by matching text
 * against a string resource array, whose order must agree with the indices used in onClick. Only
 * the three-argument constructor looks up views and sets the context, so instances built with the
 * two-argument one cannot use the selection methods.
 */
package com.bririrex.app.ui.widget.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennera.ddppluginmain.R;

public class DevicePlaceSelectDialog extends BottomDialog implements View.OnClickListener {

    private TextView confirmTv;
    private RelativeLayout ketingLayout, woshoiLayout, ciwoLayout, zhuwoLayout, shufangLayout,carLayout;
    private ImageView ketingIv, woshoiIv, ciwoIv, zhuwoIv, shufangIv,carIv;
    /**
     * Separate from the display listener kept by BottomDialog; receives the index on confirm.
     */
    private OnConfirmClickListener listener;
    /**
     * Starts at 0, the car entry; setSelectItem moves it to the current room.
     */
    private int selectPosition;
    private Context context;

    public DevicePlaceSelectDialog(Activity activity, View showView) {
        super(activity, showView);
    }

    public DevicePlaceSelectDialog(Activity activity, View showView, boolean fullHeight) {
        // The parent constructor dims the activity window right away in this form.
        super(activity, showView, fullHeight);
        this.context = activity;
        this.ketingIv = (ImageView) showView.findViewById(R.id.iv_keting);
        this.woshoiIv = (ImageView) showView.findViewById(R.id.iv_woshi);
        this.ciwoIv = (ImageView) showView.findViewById(R.id.iv_ciwo);
        this.zhuwoIv = (ImageView) showView.findViewById(R.id.iv_zhuwo);
        this.shufangIv = (ImageView) showView.findViewById(R.id.iv_shufang);
        this.confirmTv = (TextView) showView.findViewById(R.id.tv_confirm);
        this.ketingLayout = (RelativeLayout) showView.findViewById(R.id.rl_keting);
        this.woshoiLayout = (RelativeLayout) showView.findViewById(R.id.rl_woshi);
        this.ciwoLayout = (RelativeLayout) showView.findViewById(R.id.rl_ciwo);
        this.zhuwoLayout = (RelativeLayout) showView.findViewById(R.id.rl_zhuwo);
        this.shufangLayout = (RelativeLayout) showView.findViewById(R.id.rl_shufang);
        this.carIv = (ImageView) showView.findViewById(R.id.iv_car);
        this.carLayout = (RelativeLayout) showView.findViewById(R.id.rl_car);
        this.carLayout.setOnClickListener(this);
        this.woshoiLayout.setOnClickListener(this);
        this.ketingLayout.setOnClickListener(this);
        this.ciwoLayout.setOnClickListener(this);
        this.zhuwoLayout.setOnClickListener(this);
        this.shufangLayout.setOnClickListener(this);
        this.confirmTv.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        // Runs first for every click, confirm included: selecting the woshi row sets index 2, then
        // tapping confirm clears all highlights and still reports 2.
        resetStatus();
        switch (view.getId()) {
            case R.id.tv_confirm:
                if (listener != null) {
                    // The popup is not dismissed here; that is left to the listener.
                    listener.onConfirm(selectPosition);
                }
                break;
            case R.id.rl_car:
                selectPosition = 0;
                carIv.setImageResource(R.drawable.bg_setting_place_btn_select);
                break;
            case R.id.rl_keting:
                selectPosition = 1;
                ketingIv.setImageResource(R.drawable.bg_setting_place_btn_select);
                break;
            case R.id.rl_zhuwo:
                // Cases are not in index order; the numbers follow the room array order used by
                // setSelectItem (car 0, keting 1, woshi 2, ciwo 3, zhuwo 4, shufang 5).
                selectPosition = 4;
                zhuwoIv.setImageResource(R.drawable.bg_setting_place_btn_select);
                break;
            case R.id.rl_woshi:
                selectPosition = 2;
                woshoiIv.setImageResource(R.drawable.bg_setting_place_btn_select);
                break;
            case R.id.rl_ciwo:
                selectPosition = 3;
                ciwoIv.setImageResource(R.drawable.bg_setting_place_btn_select);
                break;
            case R.id.rl_shufang:
                selectPosition = 5;
                shufangIv.setImageResource(R.drawable.bg_setting_place_btn_select);
                break;
            default:
                break;
        }
    }

    /**
     * Matches the text against the room array. With no match, index stays 0 and car is highlighted;
     * with duplicates, the last match wins. Other icons are not reset; selectPosition follows the
     * highlighted room, so confirming at once keeps it.
     */
    public void setSelectItem(String pos){
        String[] placeArray = context.getResources().getStringArray(R.array.setting_device_room);
        int index = 0;
        for(int i=0; i<placeArray.length; i++){
            // Comparing on the array item means a null pos matches nothing, giving index 0.
            if(placeArray[i].equals(pos)){
               index = i;
            }
        }
        selectPosition = index;
        // An array longer than six entries could yield an index with no case, setting
        // selectPosition while highlighting nothing.
        switch (index){
            case 0:
                carIv.setImageResource(R.drawable.bg_setting_place_btn_select);
                break;
            case 1:
                ketingIv.setImageResource(R.drawable.bg_setting_place_btn_select);
                break;
            case 2:
                woshoiIv.setImageResource(R.drawable.bg_setting_place_btn_select);
                break;
            case 3:
                ciwoIv.setImageResource(R.drawable.bg_setting_place_btn_select);
                break;
            case 4:
                zhuwoIv.setImageResource(R.drawable.bg_setting_place_btn_select);
                break;
            case 5:
                shufangIv.setImageResource(R.drawable.bg_setting_place_btn_select);
                break;
            default:
        }
    }

    public void setOnConfirmClickListener(OnConfirmClickListener listener) {
        this.listener = listener;
    }


    /**
     * setSelectItem does not call this, so an earlier highlight stays unless this runs first.
     */
    public void resetStatus(){
        carIv.setImageResource(R.drawable.bg_setting_place_btn_default);
        ketingIv.setImageResource(R.drawable.bg_setting_place_btn_default);
        woshoiIv.setImageResource(R.drawable.bg_setting_place_btn_default);
        ciwoIv.setImageResource(R.drawable.bg_setting_place_btn_default);
        zhuwoIv.setImageResource(R.drawable.bg_setting_place_btn_default);
        shufangIv.setImageResource(R.drawable.bg_setting_place_btn_default);
    }


    public interface OnConfirmClickListener{
        /**
         * place is the stored index, 0 to 5 from clicks, or whatever setSelectItem found.
         */
        public void onConfirm(int place);
    }

}
