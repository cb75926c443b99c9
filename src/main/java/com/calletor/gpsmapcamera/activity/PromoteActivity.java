/*
 * Lists related apps in an expandable list of four categories and opens the store page of the app
 * the user picks. setupList builds the group titles and a list of PromoteItem entries for each
 * group; each entry's description field carries the app's package id. The children map is keyed by
 * the group's title string, so group positions come from the order of groupNames. A child click
 * builds a market link from that id and falls back to a web link when nothing resolves the market
 * link. The third group starts expanded.
 */
package com.calletor.gpsmapcamera.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.calletor.gpsmapcamera.R;
import com.calletor.gpsmapcamera.adapter.GroupListAdapter;
import com.calletor.gpsmapcamera.adapter.PromoteItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PromoteActivity extends Activity {

    GroupListAdapter adapter = null;
    ExpandableListView listView = null;
    List<String> groupNames = null;
    /**
     * Keyed by the localized group titles, so the four titles must differ or one group's list
     * would overwrite another's.
     */
    HashMap<String, List<PromoteItem>> childrenMap  = null;

    void setupList() {
        listView = (ExpandableListView) findViewById(R.id.explv_promote_listview);
        groupNames = new ArrayList<>();
        childrenMap = new HashMap<>();
        // The order of these adds fixes the group positions 0 to 3 that the puts below, the click
        // handler and expandGroup(2) all rely on.
        groupNames.add(getString(R.string.my_app_catagory_camera));
        groupNames.add(getString(R.string.my_app_catagory_gadget));
        groupNames.add(getString(R.string.my_app_catagory_travel_map_photo));
        groupNames.add(getString(R.string.my_app_catagory_time_manage));

        // ==========================================================================
        // Camera
        // ==========================================================================
        List<PromoteItem> camList = new ArrayList<>();

        PromoteItem itemMirror = new PromoteItem();
        itemMirror.setTitle(getString(R.string.api_mirror_camera));
        itemMirror.setIconRes(R.drawable.api_mirror_camera_64);
        // The description holds a package id; the click handler appends it to the store link.
        itemMirror.setDescription("com.calletor.camera.jkpmirrorcamera");
        camList.add(itemMirror);

        PromoteItem itemMagnifier = new PromoteItem();
        itemMagnifier.setTitle(getString(R.string.api_magnifier_camera));
        itemMagnifier.setIconRes(R.drawable.api_magnifier_camera_64);
        itemMagnifier.setDescription("com.calletor.camera.jkpmagnifiercamera");
        camList.add(itemMagnifier);

        PromoteItem itemGpsCam = new PromoteItem();
        itemGpsCam.setTitle(getString(R.string.api_gps_map_camera));
        itemGpsCam.setIconRes(R.drawable.api_gps_map_camera_64);
        // This same package also appears in the map group below, so the app is listed in two
        // categories.
        itemGpsCam.setDescription("com.calletor.gpsmapcamera");
        camList.add(itemGpsCam);

        // ==========================================================================
        // Gadget
        // ==========================================================================
        List<PromoteItem> gadList = new ArrayList<>();

        PromoteItem itemNightFlash = new PromoteItem();
        itemNightFlash.setTitle(getString(R.string.api_night_flash));
        itemNightFlash.setIconRes(R.drawable.api_night_flash_64);
        itemNightFlash.setDescription("com.calletor.nightflash");
        gadList.add(itemNightFlash);

        PromoteItem itemScreenLight = new PromoteItem();
        itemScreenLight.setTitle(getString(R.string.api_screen_light));
        itemScreenLight.setIconRes(R.drawable.api_screen_light_64);
        itemScreenLight.setDescription("com.calletor.screen.jkpscreenlight");
        gadList.add(itemScreenLight);

        PromoteItem itemMeterBox = new PromoteItem();
        itemMeterBox.setTitle(getString(R.string.api_meter_toolbox));
        itemMeterBox.setIconRes(R.drawable.api_meter_toolbox_64);
        itemMeterBox.setDescription("com.calletor.meterbox");
        gadList.add(itemMeterBox);

        // ==========================================================================
        // Map
        // ==========================================================================
        List<PromoteItem> mapList = new ArrayList<>();

        PromoteItem itemPoi = new PromoteItem();
        itemPoi.setTitle(getString(R.string.api_gps_photo_viewer_google));
        itemPoi.setIconRes(R.drawable.api_gps_photo_viewer_googlemap_64);
        itemPoi.setDescription("com.calletor.photopoi");
        mapList.add(itemPoi);

        PromoteItem itemGpsMapCamera = new PromoteItem();
        itemGpsMapCamera.setTitle(getString(R.string.api_gps_map_camera));
        itemGpsMapCamera.setIconRes(R.drawable.api_gps_map_camera_64);
        itemGpsMapCamera.setDescription("com.calletor.gpsmapcamera");
        mapList.add(itemGpsMapCamera);

        PromoteItem itemIamHere = new PromoteItem();
        itemIamHere.setTitle(getString(R.string.api_i_am_here));
        itemIamHere.setIconRes(R.drawable.api_i_am_here_64);
        itemIamHere.setDescription("com.calletor.cmonbaby");
        mapList.add(itemIamHere);


        // ==========================================================================
        // Time Manage
        // ==========================================================================
        List<PromoteItem> tmList = new ArrayList<>();

        PromoteItem itemPhoneUsageTime = new PromoteItem();
        itemPhoneUsageTime.setTitle(getString(R.string.api_phone_usage_time));
        itemPhoneUsageTime.setIconRes(R.drawable.api_phone_usage_time_64);
        itemPhoneUsageTime.setDescription("com.calletor.tmgr.phoneusagetime");
        tmList.add(itemPhoneUsageTime);

        PromoteItem itemTimeRecordMgr = new PromoteItem();
        itemTimeRecordMgr.setTitle(getString(R.string.api_time_record_manager));
        itemTimeRecordMgr.setIconRes(R.drawable.api_time_record_manager_64);
        itemTimeRecordMgr.setDescription("com.calletor.tmgr.timerecordmgr");
        tmList.add(itemTimeRecordMgr);

        PromoteItem itemTapCounterMgr = new PromoteItem();
        itemTapCounterMgr.setTitle(getString(R.string.api_tap_counter_manager));
        itemTapCounterMgr.setIconRes(R.drawable.api_tap_counter_manager_64);
        itemTapCounterMgr.setDescription("com.calletor.tmgr.tapcountermgr");
        tmList.add(itemTapCounterMgr);


        // Each key is taken from groupNames rather than rebuilt, so the lookup in onChildClick
        // finds the same string.
        childrenMap.put(groupNames.get(0), camList);
        childrenMap.put(groupNames.get(1), gadList);
        childrenMap.put(groupNames.get(2), mapList);
        childrenMap.put(groupNames.get(3), tmList);

        // listener to handle the event when user click at item
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition,
                                        int childPosition, long id) {

                PromoteItem item = childrenMap.get(groupNames.get(groupPosition)).get(childPosition);
                String playStoreLinkStr = "market://details?id=" + item.getDescription();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(playStoreLinkStr));
                // resolveActivity returns null when no installed app handles the market scheme;
                // the https store page is then opened in whatever handles web links.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    playStoreLinkStr = "https://play.google.com/store/apps/details?id=" +
                            item.getDescription();
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(playStoreLinkStr));
                    startActivity(intent);
                }
                // Returning false leaves the click unconsumed.
                return false;
            }
        });
        // The adapter is created only after every group's list is in the map.
        adapter = new GroupListAdapter(this, groupNames, childrenMap);
        listView.setAdapter(adapter);
        // Index 2 is the third group added above, so the travel, map and photo category is open at
        // start.
        listView.expandGroup(2);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promote);
        // setupList looks up the list view, so the content view must be set first.
        setupList();
    }
}
