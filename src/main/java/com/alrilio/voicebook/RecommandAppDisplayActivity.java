/*
 * Shows a fixed five-row list: two recommended apps, a divider, a spacer and a "more" row. The
 * adapter and the click listener both decide what a row is from its position alone, using the same
 * constants. Tapping an app row opens a dialog whose download button opens that app's URL through
 * an ACTION_VIEW intent. The "more" row hands off to an exchange view manager. The back button
 * finishes the activity.
 */
package com.alrilio.voicebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alrilio.utils.Utils;
import com.umeng.newxp.controller.ExchangeDataService;
import com.umeng.newxp.view.ExchangeViewManager;

public class RecommandAppDisplayActivity extends Activity {

    /**
     * Must match the row constants below, which cover positions 0 to 4. A larger count would make
     * createView return null for the extra rows.
     */
    private static final int LIST_ITEM_SIZE = 5;

    /**
     * Row positions in the list. DIVIDER0 and SPACE0 are filler rows with no click action.
     */
    private static final int APP_ALRILIO_INPUT = 0;
    /**
     * The divider and spacer sit between the rows that respond to clicks. Their values fix the
     * order on screen.
     */
    private static final int DIVIDER0 = 1;
    private static final int APP_ALRILIO_CHINESE_DRAGON = 2;
    private static final int SPACE0 = 3;
    private static final int MORE = 4;

    private ListView lv_appList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 记得别忘了这句话.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.recommand_app_display);
        initComponents();
    }

    /**
     * Built when the activity is constructed and attached to the list in initComponents.
     */
    AdapterView.OnItemClickListener appListItemClicklistener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {

            // Positions map one-to-one to the row constants because the adapter has no other data.
            // DIVIDER0 and SPACE0 fall into default.
            switch (pos) {
            case APP_ALRILIO_INPUT:
                downloadAlrilioInput();
                break;
            case APP_ALRILIO_CHINESE_DRAGON:
                downloadChineseDragonForCar();
                break;
            case MORE:
                showMoreRecommandApp();
                break;
            default:
                break;
            }
        }

    };

    class AppListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return LIST_ITEM_SIZE;
        }

        /**
         * Both item and id are placeholders, so click handling must rely on the position, not the
         * id.
         */
        @Override
        public Object getItem(int pos) {
            return null;
        }

        @Override
        public long getItemId(int pos) {
            return 0;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            // Ignores convertView and builds a new view for each request. With only five rows this
            // costs little.
            return createView(pos);
        }
    }

    /**
     * Any position outside 0 to 4 leaves v null.
     */
    private View createView(int pos) {
        View v = null;
        switch (pos) {
        case APP_ALRILIO_INPUT:
            v = createViewOfAlrilioInput();
            break;
        case DIVIDER0:
            v = createViewOfDivider();
            break;
        case APP_ALRILIO_CHINESE_DRAGON:
            v = createViewOfChineseDragon();
            break;
        case SPACE0:
            v = createViewOfSpace();
            break;
        case MORE:
            v = createViewOfMore();
            break;
        default:
            break;
        }
        return v;
    }

    private View createViewOfAlrilioInput() {
        View view = this.getLayoutInflater().inflate(R.layout.app_list_item, null);
        // Each row gets its own background selector resource, chosen by where it sits in the list.
        view.setBackgroundResource(R.drawable.setting_head_item_selector);
        ((ImageView) view.findViewById(R.id.iv_icon)).setImageResource(R.drawable.icon_alrilio_inputmethod);
        ((TextView) view.findViewById(R.id.tv_text0)).setText("天行输入法");
        ((TextView) view.findViewById(R.id.tv_text1)).setText("一款智能、实用、方便的输入法");
        return view;
    }

    private View createViewOfChineseDragon() {
        View view = this.getLayoutInflater().inflate(R.layout.app_list_item, null);
        view.setBackgroundResource(R.drawable.setting_foot_item_selector);
        ((ImageView) view.findViewById(R.id.iv_icon)).setImageResource(R.drawable.icon_chinese_dragon_for_car);
        ((TextView) view.findViewById(R.id.tv_text0)).setText("小唐龙司机助手");
        ((TextView) view.findViewById(R.id.tv_text1)).setText("司机师傅的智能小助手");
        return view;
    }
    
    private View createViewOfSpace(){
        View v = new View(this);
        // The spacer's 8 dp height is converted to pixels through Utils.dip2px, so it scales with
        // screen density.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dip2px(this,8));
        v.setLayoutParams(params);
        return v;
    }
    
    private View createViewOfDivider(){
        View v = new View(this);
        v.setBackgroundResource(R.drawable.dashe_divider);
        // The divider height is 2 raw pixels, not converted from dp, so its physical size shrinks
        // on denser screens.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
        v.setLayoutParams(params);
        return v;
    }
    
    private View createViewOfMore(){
        View view = this.getLayoutInflater().inflate(R.layout.app_list_item, null);
        view.setBackgroundResource(R.drawable.setting_full_item_selector);
        ((ImageView) view.findViewById(R.id.iv_icon)).setImageResource(R.drawable.recommand_more);
        ((TextView) view.findViewById(R.id.tv_text0)).setText("更多推荐");
        // Reuses the app item layout but hides the spacer, subtitle and download label and shows
        // the right arrow, turning it into a navigation row.
        view.findViewById(R.id.v_space).setVisibility(View.GONE);
        view.findViewById(R.id.tv_text1).setVisibility(View.GONE);
        view.findViewById(R.id.tv_download).setVisibility(View.GONE);
        view.findViewById(R.id.iv_rightArrow).setVisibility(View.VISIBLE);
        return view;
    }

    private void initComponents() {
        lv_appList = (ListView) findViewById(R.id.lv_applist);
        AppListAdapter appListAdapter = new AppListAdapter();
        lv_appList.setAdapter(appListAdapter);
        lv_appList.setOnItemClickListener(appListItemClicklistener);

        ((ImageButton) findViewById(R.id.id_btn_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void downloadAlrilioInput() {
        // Each download action pairs a product-info string resource with its app's download URL
        // and passes both to the shared dialog.
        showDownloadDialog(getText(R.string.dialog_msg_product_info_alrilio_input),
                "http://www.appvendor.example/public/download/AlriLioInput.apk");
    }

    private void downloadChineseDragonForCar() {
        showDownloadDialog(getText(R.string.dialog_msg_product_info_dragon_for_driver),
                "http://appvendor.example/public/download/ChineseDragonForDriver.apk");
    }

    private void showDownloadDialog(CharSequence message, final String downloadUrl) {

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.dialog_title_tips))
                .setMessage(message)
                .setPositiveButton(
                        getString(R.string.dialog_btn_download),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The URL is parsed only when the button is pressed. The
                                // ACTION_VIEW intent lets whatever handles http links on the
                                // device perform the download.
                                Uri uri = Uri.parse(downloadUrl);
                                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(it);
                            }
                        })
                .setNegativeButton(getString(R.string.dialog_btn_cancel),null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

            @Override
            public void onDismiss(DialogInterface dialog) {
            }
            
        });
        dialog.show();
    }

    private void showMoreRecommandApp() {
        // A new service and manager are created on every tap, and the manager is asked to add its
        // view to this activity.
        ExchangeDataService service = new ExchangeDataService();
        ExchangeViewManager manager = new ExchangeViewManager(this, service);
        manager.addView(7,
                null,
                new Drawable[]{});
    }
}
