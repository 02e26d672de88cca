package com.NorraDor;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

@SuppressWarnings({"Convert2Diamond", "ForLoopReplaceableByForEach", "UseSparseArrays", "WeakerAccess", "BooleanMethodIsAlwaysInverted"})
public class diags_n extends base_obd  {

    static String logText = "";
    private static int cur_log_idx = 0;
    static int no_of_codes =0;
    // extraInfo := used to display any extra hardware/device/vehicle info
    // cur_status := used to display current processing status to the user
    int cur_pid;
    protected TextView cur_status;
    private TextView extraInfo;
    protected String cur_status_msg = "";
    protected String cur_Title = "Diags";
    protected String prev_group = "";
    protected String tmp_rcvBuffer = "";
    ArrayList test_IDs = new ArrayList();
    Vector hybrid_cmds = new Vector();
    int cur_CAN_idx = 0;
    private boolean cur_task_done = false;
    obd_module toolies = new obd_module(this);
    String[] cur_codes = null;
    private boolean skip_msgs = false;

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Version 2 gets the prod menu and version 1 the mode 6 menu. Any other value gets the
        // full diags menu.
        if (globalVars.g_curAppVersion == 2)
            inflater.inflate(R.menu.diags_prod_menu, menu);
        else if (globalVars.g_curAppVersion == 1)  //mode6 build
            inflater.inflate(R.menu.diags_mode6_menu, menu);
        else inflater.inflate(R.menu.diags_menu, menu);

        return true;
    }
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.read_dtc:
                do_the_dtc();
                break;
            case R.id.clear_codes:
                do_the_clear_codes();
                break;
            case R.id.misfire:
                do_the_misfire();
                break;
            case R.id.pending_freeze:
                do_the_pending_freeze();
                break;
            case R.id.mode6:
                do_the_mode6();
                break;
            case R.id.hybrid:
                do_the_hybrid();
                break;
            case R.id.veh_info:
                do_the_vehInfo();
                break;
            // This id is a fixed number rather than a menu resource. It feeds canned replies
            // through the same parsing as a real read.
            case 666:
                // canned replies used to exercise the DTC display
                cur_status.setText("Codes read successfully!!");
                String this_reply= "41 01 83 07 E5 E5";
                // Spaces are stripped so every byte is exactly two characters and the fixed
                // offsets below line up.
                this_reply = toolies.myReplace(this_reply," ","");

                // The lists are cleared only when the readiness list already holds items.
                if (((ListView) this.findViewById(R.id.ReadinessListView)).getCount() > 0) {
                    String[] empty_array2 = new String[0];
                    ArrayAdapter lineas2 = new ArrayAdapter<String>(this, R.layout.item_lv, empty_array2);
                    ((ListView) this.findViewById(R.id.ReadinessListView)).setAdapter(lineas2);
                    ((ListView) this.findViewById(R.id.ListView_Codes)).setAdapter(lineas2);
                }

                // After spaces are removed, "410183" takes six characters, so the readiness data
                // starts at offset 6. Here that is "07E5E5".
                this.handle_readiness_codes(this_reply.substring(6));

                if ((Integer.parseInt(this_reply.substring(4, 6), 16) & 0x80) == 0x80)
                {
                }
                // The low seven bits of the status byte give the expected code count. For example,
                // 0x83 & 0x7F = 3. This local shadows the static no_of_codes, and the check at the
                // end compares against this local.
                int no_of_codes = (Integer.parseInt(this_reply.substring(4, 6), 16) & 0x7F);

                extraInfo.setText("Interface: ELM 327 v1.2a\n" + "Protocol: ISO 9141-2");

                this_reply = "43 04 10 12 01 02 30\r\r>";
                this_reply = toolies.myReplace(this_reply," ","");

                Vector codes_rcvd = new Vector();
                codes_rcvd.removeAllElements();

                // note elm can be different than expected responses because of CAN and header on or off....
                if (this_reply.indexOf(":") != -1) //we know this is CAN as it contains a :
                {
                    String these_errors = toolies.grab_CAN_msg(this_reply);
                    // Codes are taken only when the extracted message starts with the 43 reply
                    // marker. Otherwise no codes are collected.
                    if (these_errors.substring(0, 2).equals("43")) //embedded 43 !!!
                    {
                        // The two characters after 43 are read as the count using parseInt's
                        // default radix, so "04" gives 4.
                        int can_no_of_codes = Integer.parseInt(these_errors.substring(2, 4));
                        for (int i = 0; i < can_no_of_codes; i++) {
                            try {
                                String blankStr = "";
                                // Code i occupies characters (i+1)*4 to (i+1)*4+4. For example,
                                // i=0 covers 4..8 and i=1 covers 8..12.
                                int nextEnd = (i + 1) * 4 + 4;
                                // Appending "1" makes the test nextEnd <= length. With length 12
                                // and i=1, nextEnd 12 passes and substring(8,12) stays in range.
                                if ((nextEnd < (blankStr + these_errors + "1").length()) && (i < can_no_of_codes))
                                    codes_rcvd.addElement(toolies.pull_DTC_code(these_errors.substring((i + 1) * 4, (i + 1) * 4 + 4)));
                            } catch (Exception ignored) {
                                // A parse or range failure stops the loop but keeps the codes
                                // already collected.
                                break;
                            }
                        }
                    }
                } else {
                    // The newline and the '>' prompt are removed so only carriage returns separate
                    // the reply lines.
                    this_reply = toolies.myReplace(this_reply, "\n", "");
                    this_reply = toolies.myReplace(this_reply, ">", "");
                    int no_of_lines = toolies.count_items_in_Str(this_reply, "\r");
                    String[] obd_lines = toolies.Pull_line_into_array(this_reply, "\r", no_of_lines);
                    if (obd_lines != null) {
                        for (int j = 0; j < no_of_lines; j++) {
                            String cur_reply = obd_lines[j];
                            int cur_len = cur_reply.length();
                            // Each line is a two-character mode byte followed by three four-digit
                            // codes, 14 characters in total. Short lines are padded with '0' so
                            // the later substrings never run past the end.
                            if (cur_len < 14)
                                cur_reply = toolies.padRight(cur_reply, 14, '0');
                            try {
                                // The first code slot is always added. The second and third are
                                // added only when nonzero, so padding zeros never become codes.
                                codes_rcvd.addElement(toolies.pull_DTC_code(cur_reply.substring(2, 6)));
                                if (Integer.parseInt(cur_reply.substring(6, 10), 16) > 0)
                                    codes_rcvd.addElement(toolies.pull_DTC_code(cur_reply.substring(6, 10)));
                                // In the canned line "43041012010230", the slots are 0410, 1201
                                // and 0230. All three are nonzero, which gives 3 codes.
                                if (Integer.parseInt(cur_reply.substring(10, 14), 16) > 0)
                                    codes_rcvd.addElement(toolies.pull_DTC_code(cur_reply.substring(10, 14)));
                            } catch (Exception ignored) {
                                break;
                            }
                        }
                    }
                }
                cur_codes = new String[codes_rcvd.size()];
                for (int k = 0; k < codes_rcvd.size(); k++) {
                    cur_codes[k] = (String) codes_rcvd.elementAt(k);
                }
                // The count found in the reply is compared with the count from the status byte.
                // The canned data gives 3 for both, so the mismatch message does not appear.
                if (codes_rcvd.size() != no_of_codes)
                    cur_status.setText("Codes read...but different no of codes recvd");
                break;
        }
        return true;
    }
    void do_pressed_back(){
        // Set before finish() so later replies arriving for this screen can be told apart.
        skip_msgs = true;
        ListView lv_codes_zoomed = (ListView) this.findViewById(R.id.ListView_CodesZoomed);
        // The zoomed list is put back first so the normal codes list is visible again.
        if (lv_codes_zoomed.getVisibility() == View.VISIBLE)
            zoom_dtc(false);
        finish();
    }
    // setcurDiagsScreen reads globalVars.g_cur_task, not its argument, so g_cur_task must be set
    // before that call.
    private void do_the_dtc() {
        BASE_next_step_idx = 0;
        globalVars.g_cur_task = 1;
        globalVars.g_cur_mode = 1;
        tmp_rcvBuffer = "";
        globalVars.g_obd_msg_state = 2;
        globalVars.g_this_delta = 3000;
        setcurDiagsScreen(globalVars.g_cur_task);
        String[] empty_array = new String[0];
        ArrayAdapter empty_adapter = new ArrayAdapter<String>(this, R.layout.item_lv, empty_array);
        ((ListView) this.findViewById(R.id.ReadinessListView)).setAdapter(empty_adapter);
        ((ListView) this.findViewById(R.id.ListView_Codes)).setAdapter(empty_adapter);
        cur_status_msg = "";
        tmp_rcvBuffer = "";
        this.setProgressBarIndeterminateVisibility(true);
        // A Bluetooth status of 3 continues the current task directly. Any other status goes
        // through main.h_parentOBD(3, "").
        if (globalVars.g_BT_cur_status == 3)
            main.l_work_current_task("");
        else
            main.h_parentOBD(3,"");
    }

    // Unlike the other task starters, this one leaves the screen and g_this_delta unchanged. It
    // always goes through main.h_parentOBD regardless of Bluetooth status.
    private void do_the_clear_codes() {
        BASE_next_step_idx = 0;
        globalVars.g_cur_task = 2;
        globalVars.g_cur_mode = 2;
        tmp_rcvBuffer = "";
        globalVars.g_obd_msg_state = 2;
        main.h_parentOBD(3,"");
    }
    private void do_the_pending_freeze() {
        BASE_next_step_idx = 0;
        globalVars.g_cur_task = 6;
        globalVars.g_cur_mode = 6;
        tmp_rcvBuffer = "";
        globalVars.g_obd_msg_state = 2;
        globalVars.g_this_delta = 3000;
        setcurDiagsScreen(globalVars.g_cur_task);
        cur_status_msg = "";
        tmp_rcvBuffer = "";
        if (globalVars.g_BT_cur_status == 3)
            main.l_work_current_task("");
        else
            main.h_parentOBD(3,"");
    }
    private void do_the_misfire() {
        test_IDs.clear();
        cur_log_idx = 0;
        // The walk starts at 0x14*8 = 160. The mode 6 starter starts it at 0 instead.
        cur_pid = 0x14*8;
        cur_task_done = false;
        // logText is static, so it outlives this screen until a misfire or O2 run clears it.
        // Sharing copies whatever it holds.
        logText = "";
        prev_group = "";
        BASE_next_step_idx = 0;
        globalVars.g_cur_task = 11;
        globalVars.g_cur_mode = 11;
        tmp_rcvBuffer = "";
        globalVars.g_obd_msg_state = 2;
        globalVars.g_this_delta = 3000;
        setcurDiagsScreen(globalVars.g_cur_task);
        cur_status_msg = "";
        tmp_rcvBuffer = "";
        if (globalVars.g_BT_cur_status == 3)
            main.l_work_current_task("");
        else
            main.h_parentOBD(3,"");
    }
    private void do_the_O2_mode() {
        test_IDs.clear();
        cur_log_idx = 0;
        cur_pid = 0x14*8;
        cur_task_done = false;
        logText = "";
        prev_group = "";
        BASE_next_step_idx = 0;
        globalVars.g_cur_task = 16;
        globalVars.g_cur_mode = 16;
        tmp_rcvBuffer = "";
        globalVars.g_obd_msg_state = 2;
        globalVars.g_this_delta = 3000;
        setcurDiagsScreen(globalVars.g_cur_task);
        cur_status_msg = "";
        tmp_rcvBuffer = "";
        if (globalVars.g_BT_cur_status == 3)
            main.l_work_current_task("");
        else
            main.h_parentOBD(3,"");
    }

    private void do_the_vehInfo() {
        BASE_next_step_idx = 0;
        globalVars.g_cur_task = 7;
        globalVars.g_cur_mode = 7;
        tmp_rcvBuffer = "";
        globalVars.g_obd_msg_state = 2;
        globalVars.g_this_delta = 3000;
        cur_task_done = false;
        setcurDiagsScreen(globalVars.g_cur_task);
        cur_status_msg = "";
        tmp_rcvBuffer = "";
        if (globalVars.g_BT_cur_status == 3)
            main.l_work_current_task("");
        else
            main.h_parentOBD(3,"");
    }
    private void do_the_mode6() {
        test_IDs.clear();
        cur_log_idx = 0;
        cur_pid=0;
        cur_task_done = false;
        BASE_next_step_idx = 0;
        prev_group = "";
        globalVars.g_cur_task = 9;
        globalVars.g_cur_mode = 9;
        tmp_rcvBuffer = "";
        globalVars.g_obd_msg_state = 2;
        globalVars.g_this_delta = 3000;
        setcurDiagsScreen(globalVars.g_cur_task);
        cur_status_msg = "";
        tmp_rcvBuffer = "";
        if (globalVars.g_BT_cur_status == 3)
            main.l_work_current_task("");
        else
            main.h_parentOBD(3,"");
    }
    private void do_the_sharing() {
        String shotToShare = toolies.takeScreenshot(this);
        // ClipData exists only from API 11. Older devices use the text-only clipboard class.
        if (Build.VERSION.SDK_INT >= 11)
        {
            //noinspection deprecation
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("label", logText);
            clipboard.setPrimaryClip(clip);
        }
        else
        {

            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clipboard.setText(logText);
        }
        List<Intent> targetShareIntents = new ArrayList<Intent>();

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        // When no activity handles text/plain, nothing is shown, not even the failure toast.
        List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(shareIntent, 0);
        if (!resInfos.isEmpty()){
            System.out.println("Have package");
            for (ResolveInfo resInfo : resInfos) {
                String packageName = resInfo.activityInfo.packageName;
                Log.i("Package Name", packageName);
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
                intent.setAction(Intent.ACTION_SEND);
                // An empty screenshot path falls back to placeholder text extras. The log itself
                // reaches other apps only through the clipboard, which is why the toast asks the
                // user to paste.
                if (shotToShare.equals(""))
                {
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, "Text");
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
                }
                else {
                    File file = new File(shotToShare);
                    // The authority must match the FileProvider declared for the running build, or
                    // getUriForFile throws. Version 0 and version 1 have their own authorities.
                    // Every other version uses the prod one.
                    String curProvider = "com.NorraDor.prod.fileprovider";
                    if (globalVars.g_curAppVersion == 0)
                        curProvider = "com.NorraDor.fileprovider";
                    else if (globalVars.g_curAppVersion == 1)
                        curProvider = "com.NorraDor.mode6.fileprovider";

                    Uri uri = FileProvider.getUriForFile(diags_n.this, curProvider, file);
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    // Without this grant the receiving app cannot open the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                intent.setPackage(packageName);
                targetShareIntents.add(intent);
            }
            if (!targetShareIntents.isEmpty()) {
                System.out.println("Have Intent");
                // The first intent becomes the chooser's main target. It is removed first so it is
                // not listed a second time among the initial intents.
                Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), "Choose app to share");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[targetShareIntents.size()]));
                startActivity(chooserIntent);
                Toast.makeText(diags_n.this, "PASTE cur contents from clipboard if not set automatically", Toast.LENGTH_LONG).show();
            }
            else {
                System.out.println("Do not Have Intent");
                Toast.makeText(diags_n.this, "Unable to load shared app(s)", Toast.LENGTH_LONG).show();
            }
        }
    }
    private void do_the_hybrid() {
        // An empty protocol string means none is known yet, so the feature is allowed to proceed.
        // Only a known non-CAN protocol is refused.
        if (!(globalVars.g_cur_obd_protocol.equals("")) && (globalVars.g_cur_obd_protocol.indexOf("CAN") == -1))
        {
            myMsgBox("Only CAN vehicles support this feature","OK");
            return;
        }
        hybrid_cmds.removeAllElements();
        // CAN receive addresses queried for the hybrid modules
        hybrid_cmds.add("AT CRA 03B");
        hybrid_cmds.add("AT CRA 3CB");
        hybrid_cmds.add("AT CRA 3CD");
        BASE_next_step_idx = 0;
        // cur_CAN_idx walks hybrid_cmds from the first entry. It must be reset together with the
        // list.
        cur_CAN_idx = 0;
        globalVars.g_cur_task = 12;
        globalVars.g_cur_mode = 12;
        globalVars.g_this_delta = 3000;
        setcurDiagsScreen(globalVars.g_cur_task);
        cur_status_msg = "";
        tmp_rcvBuffer = "";
        if (globalVars.g_BT_cur_status == 3)
            main.l_work_current_task("");
        else
            main.h_parentOBD(3,"");
    }
    private void zoom_dtc(boolean zoom_in) {
        ListView lv_codes = (ListView) this.findViewById(R.id.ListView_Codes);
        ListView lv_codes_zoomed = (ListView) this.findViewById(R.id.ListView_CodesZoomed);
        if (zoom_in)
        {
            lv_codes.setVisibility(View.GONE);
            lv_codes_zoomed.setVisibility(View.VISIBLE);
        }
        else
        {
            lv_codes.setVisibility(View.VISIBLE);
            lv_codes_zoomed.setVisibility(View.GONE);
        }
    }
    // The for_this_mode argument is not read. The layout follows globalVars.g_cur_task.
    private void setcurDiagsScreen(int for_this_mode) {
        android.widget.LinearLayout infoSection = (android.widget.LinearLayout) findViewById(R.id.new_info_section);
        LinearLayout codesSection = (LinearLayout) findViewById(R.id.codes_section);
        ListView lv_readiness = (ListView) this.findViewById(R.id.ReadinessListView);
        ListView lv_codes = (ListView) this.findViewById(R.id.ListView_Codes);
        ListView lv_codesZoomed = (ListView) this.findViewById(R.id.ListView_CodesZoomed);
        ListView lv_moreInfo = (ListView) this.findViewById(R.id.ListView_MoreInfo);
        TextView bottom_lbl = (TextView) this.findViewById(R.id.bottom_lbl);
        View top_divider = findViewById(R.id.top_divider);
        TextView tab_1 = (TextView) findViewById(R.id.tab_1);
        TextView tab_2 = (TextView) findViewById(R.id.tab_2);

        ImageView view1 = (ImageView) findViewById(R.id.diag_hlp);
        String[] empty_array = new String[0];
        // A single empty adapter clears all four lists. no_of_codes and the buffers are reset too,
        // so no previous task's results are left on screen.
        ArrayAdapter empty_adapter = new ArrayAdapter<String>(this, R.layout.item_lv, empty_array);
        ((ListView) this.findViewById(R.id.ReadinessListView)).setAdapter(empty_adapter);
        ((ListView) this.findViewById(R.id.ListView_Codes)).setAdapter(empty_adapter);
        ((ListView) this.findViewById(R.id.ListView_CodesZoomed)).setAdapter(empty_adapter);
        ((ListView) this.findViewById(R.id.ListView_MoreInfo)).setAdapter(empty_adapter);
        no_of_codes=0;
        cur_status_msg = "";
        tmp_rcvBuffer = "";
        lv_codes.setVisibility(View.VISIBLE);
        lv_codesZoomed.setVisibility(View.GONE);
        codesSection.setVisibility(View.VISIBLE);
        // On xlarge screens both tables stay in place. On smaller screens the tabs switch between
        // first_lv and second_lv, and these branches pick which one starts visible.
        if (globalVars.g_cur_task == 6) {
            myTitleBarSetText(cur_Title + " - Pending/Freeze");
            tab_1.setText("Pending");
            tab_2.setText("Freeze");
            tab_1.setBackgroundResource(R.drawable.upper_rounded_only_lit);
            tab_2.setBackgroundResource(R.drawable.upper_rounded_only);
            setCurTab(0);
            if (!toolies.getSizeName(getApplicationContext()).equals("xlarge"))
            {
                ((TableLayout) this.findViewById(R.id.second_lv)).setVisibility(View.GONE);
                ((TableLayout) this.findViewById(R.id.first_lv)).setVisibility(View.VISIBLE);
                this.findViewById(R.id.tabs).setVisibility(View.VISIBLE);
            }
            bottom_lbl.setText("Freeze Data:");
            lv_moreInfo.setVisibility(View.VISIBLE);
            lv_readiness.setVisibility(View.GONE);
            lv_codes.setVisibility(View.VISIBLE);
            infoSection.setVisibility(View.GONE);
        }
        else if ((globalVars.g_cur_task == 7))
        {
            myTitleBarSetText(cur_Title + " - Vehicle Info");
            if (toolies.getSizeName(getApplicationContext()).equals("xlarge")) {
                codesSection.setVisibility(View.GONE);
            }
            else
            {
                ((TableLayout) this.findViewById(R.id.second_lv)).setVisibility(View.VISIBLE);
                ((TableLayout) this.findViewById(R.id.first_lv)).setVisibility(View.GONE);
                this.findViewById(R.id.tabs).setVisibility(View.GONE);
            }
            bottom_lbl.setText("Vehicle Info:");
            if (toolies.getSizeName(getApplicationContext()).equals("xlarge")) {
                codesSection.setVisibility(View.GONE);
            }
            lv_moreInfo.setVisibility(View.VISIBLE);
            lv_readiness.setVisibility(View.GONE);
            lv_codes.setVisibility(View.GONE);
            infoSection.setVisibility(View.GONE);

        }
        else if ((globalVars.g_cur_task == 11))
        {
            myTitleBarSetText(cur_Title + " - Misfire");
            bottom_lbl.setText("Misfire Read:");
            if (toolies.getSizeName(getApplicationContext()).equals("xlarge")) {
                codesSection.setVisibility(View.GONE);
            }
            else
            {
                ((TableLayout) this.findViewById(R.id.second_lv)).setVisibility(View.VISIBLE);
                ((TableLayout) this.findViewById(R.id.first_lv)).setVisibility(View.GONE);
                this.findViewById(R.id.tabs).setVisibility(View.GONE);
            }

            lv_moreInfo.setVisibility(View.VISIBLE);
            lv_readiness.setVisibility(View.GONE);
            lv_codes.setVisibility(View.GONE);
            infoSection.setVisibility(View.GONE);
        }
        else if ((globalVars.g_cur_task == 16))
        {
            myTitleBarSetText(cur_Title + " - O2 Test Results");
            bottom_lbl.setText("O2 monitoring test Results:");
            if (toolies.getSizeName(getApplicationContext()).equals("xlarge")) {
                codesSection.setVisibility(View.GONE);
            }
            else
            {
                this.findViewById(R.id.tabs).setVisibility(View.GONE);
                ((TableLayout) this.findViewById(R.id.second_lv)).setVisibility(View.VISIBLE);
                ((TableLayout) this.findViewById(R.id.first_lv)).setVisibility(View.GONE);
            }

            lv_moreInfo.setVisibility(View.VISIBLE);
            lv_readiness.setVisibility(View.GONE);
            lv_codes.setVisibility(View.GONE);
            infoSection.setVisibility(View.GONE);
        }
        else if ((globalVars.g_cur_task == 9) || (globalVars.g_cur_task == 12))
        {
            if (globalVars.g_cur_task == 9)
                myTitleBarSetText(cur_Title + " - Mode 6");
            else
                myTitleBarSetText(cur_Title + " - Read Hybrid Data");

            bottom_lbl.setText("Mode 6 Data:");
            if (globalVars.g_cur_task == 12)
                bottom_lbl.setText("Hybrid Reading:");
            if (toolies.getSizeName(getApplicationContext()).equals("xlarge")) {
                codesSection.setVisibility(View.GONE);
            }
            else
            {
                this.findViewById(R.id.tabs).setVisibility(View.GONE);
                ((TableLayout) this.findViewById(R.id.second_lv)).setVisibility(View.VISIBLE);
                ((TableLayout) this.findViewById(R.id.first_lv)).setVisibility(View.GONE);
            }

            lv_moreInfo.setVisibility(View.VISIBLE);
            lv_readiness.setVisibility(View.GONE);
            lv_codes.setVisibility(View.GONE);
            infoSection.setVisibility(View.GONE);
        }
        else
        {
            myTitleBarSetText(cur_Title + " - Read DTC");
            tab_1.setText("DTC");
            tab_2.setText("Flags");
            tab_1.setBackgroundResource(R.drawable.upper_rounded_only_lit);
            tab_2.setBackgroundResource(R.drawable.upper_rounded_only);
            setCurTab(0);

            bottom_lbl.setText("Readiness Flags:");
            if (!toolies.getSizeName(getApplicationContext()).equals("xlarge")) {
                this.findViewById(R.id.tabs).setVisibility(View.VISIBLE);
                ((TableLayout) this.findViewById(R.id.second_lv)).setVisibility(View.GONE);
                ((TableLayout) this.findViewById(R.id.first_lv)).setVisibility(View.VISIBLE);
            }
            codesSection.setVisibility(View.VISIBLE);
            lv_moreInfo.setVisibility(View.GONE);
            lv_readiness.setVisibility(View.VISIBLE);
            lv_codes.setVisibility(View.VISIBLE);
            // The info section is shown only when the requested orientation is not landscape.
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                infoSection.setVisibility(View.VISIBLE);
        }
    }
}
