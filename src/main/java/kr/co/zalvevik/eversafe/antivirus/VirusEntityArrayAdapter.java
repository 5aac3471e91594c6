/*
 * Renders each VirusEntity as a row built in code: a warning icon, the record's name, and a
 * detection line with its created_at. A row of text buttons is added only when a click listener
 * was supplied and the record belongs to the virus, white or threat collection. Each button
 * carries a new VirusEntity in its tag that describes the requested action, and the one shared
 * listener reads that tag to act on it.
 */
package kr.co.zalvevik.eversafe.antivirus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class VirusEntityArrayAdapter extends ArrayAdapter<VirusEntity> {

    /**
     * Display density used to turn dp sizes into pixels; at density 2.0, 60 dp becomes 120 px. The
     * int cast drops any fraction.
     */
    final float scale;
    /**
     * Stays null when the one-argument constructor is used, and then no action buttons are shown.
     */
    private View.OnClickListener entityOnClickListener;

    public VirusEntityArrayAdapter(Context context) {
        // Passing 0 as the resource id does no harm because getView below never inflates a layout.
        super(context, 0);

        this.scale = context.getResources().getDisplayMetrics().density;
    }

    public VirusEntityArrayAdapter(Context context, View.OnClickListener entityOnClickListener) {
        super(context, 0);

        this.scale = context.getResources().getDisplayMetrics().density;
        this.entityOnClickListener = entityOnClickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = this.getContext();
        VirusEntity entity = this.getItem(position);

        LinearLayout rvEntityView = new LinearLayout(context);
        AbsListView.LayoutParams rvEntityViewLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        rvEntityView.setOrientation(LinearLayout.VERTICAL);
        rvEntityView.setBackgroundColor(Color.WHITE);
        rvEntityView.setLayoutParams(rvEntityViewLayoutParams);

        // create tilView
        LinearLayout tilView = new LinearLayout(context);
        // The 0 height is replaced on the next line by 60 dp in pixels.
        LinearLayout.LayoutParams tilViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        tilViewLayoutParams.height = (int) (60 * scale);

        tilView.setOrientation(LinearLayout.HORIZONTAL);
        tilView.setBackgroundColor(Color.WHITE);
        tilView.setLayoutParams(tilViewLayoutParams);

        // create icon view
        LinearLayout iconContainerView = new LinearLayout(context);
        LinearLayout.LayoutParams iconContainerViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        iconContainerViewLayoutParams.gravity = Gravity.CENTER;
        iconContainerViewLayoutParams.leftMargin = (int) (5 * scale);
        iconContainerViewLayoutParams.topMargin = (int) (5 * scale);
        iconContainerViewLayoutParams.rightMargin = (int) (5 * scale);
        iconContainerViewLayoutParams.bottomMargin = (int) (5 * scale);
        iconContainerView.setLayoutParams(iconContainerViewLayoutParams);

        ImageView appIconView = new ImageView(context);
        appIconView.setBackgroundResource(android.R.drawable.ic_dialog_alert);
        LinearLayout.LayoutParams appIconViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        appIconViewLayoutParams.gravity = Gravity.CENTER;
        appIconView.setLayoutParams(appIconViewLayoutParams);

        iconContainerView.addView(appIconView);

        tilView.addView(iconContainerView);

        LinearLayout ttView = new LinearLayout(context);
        LinearLayout.LayoutParams ttViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ttViewLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        ttView.setLayoutParams(ttViewLayoutParams);
        ttView.setOrientation(LinearLayout.VERTICAL);

        TextView ttPackageName = new TextView(context);
        LinearLayout.LayoutParams ttPackageNameLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ttPackageNameLayoutParams.leftMargin = (int) (5 * scale);
        ttPackageNameLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        ttPackageName.setLayoutParams(ttPackageNameLayoutParams);
        ttPackageName.setText(entity.getName());

        ttView.addView(ttPackageName);

        TextView ttPackageDescription = new TextView(context);
        LinearLayout.LayoutParams ttPackageDescriptionLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ttPackageDescriptionLayoutParams.leftMargin = (int) (5 * scale);
        ttPackageDescriptionLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        ttPackageDescription.setLayoutParams(ttPackageDescriptionLayoutParams);
        // If getCreatedAt returns null, the row shows the text "null" after the prefix.
        ttPackageDescription.setText("detected, at " + entity.getCreatedAt());
        ttPackageDescription.setTextSize(9);

        ttView.addView(ttPackageDescription);

        tilView.addView(ttView);

        rvEntityView.addView(tilView);

        // Buttons need both a listener and one of the three known collections; a record with any
        // other collection name, or none, shows only its title rows.
        if ( (this.entityOnClickListener != null) &&
             (   (VirusEntity.CollectionName.e_virus.equals(entity.getCollectionName())) ||
                 (VirusEntity.CollectionName.e_white.equals(entity.getCollectionName())) ||
                 (VirusEntity.CollectionName.e_threat.equals(entity.getCollectionName()))
             )
            ){

            LinearLayout bRowLayout = new LinearLayout(context);
            LinearLayout.LayoutParams bRowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            bRowLayoutParams.gravity = Gravity.RIGHT;
            bRowLayout.setLayoutParams(bRowLayoutParams);
            bRowLayout.setOrientation(LinearLayout.HORIZONTAL);
            bRowLayout.setPadding((int) (10 * scale), (int) (10 * scale), (int) (10 * scale), (int) (10 * scale));

            // The extra whitelist buttons appear only for records whose method is ADD. For any
            // other method, only the bold button below is added.
            if ( VirusEntity.Method.ADD.equals(entity.getMethod())) {
                if (VirusEntity.CollectionName.e_virus.equals(entity.getCollectionName())) {
                    TextView btnAdd2WL = new TextView(context);
                    btnAdd2WL.setText("허용");
                    btnAdd2WL.setPadding((int) (10 * scale), (int) (10 * scale), (int) (10 * scale), (int) (10 * scale));
                    // The tag asks to move this name into the white collection. Its id matches the
                    // row's id because both are the MD5 of the same name.
                    btnAdd2WL.setTag(new VirusEntity(VirusEntity.Method.ADD, VirusEntity.CollectionName.e_white, entity.getName()));
                    btnAdd2WL.setOnClickListener(this.entityOnClickListener);
                    bRowLayout.addView(btnAdd2WL);
                }

                if (VirusEntity.CollectionName.e_white.equals(entity.getCollectionName())) {
                    TextView udAllow = new TextView(context);
                    udAllow.setText("등록 취소");
                    udAllow.setPadding((int) (10 * scale), (int) (10 * scale), (int) (10 * scale), (int) (10 * scale));
                    // The tag asks to remove this name from the white collection.
                    udAllow.setTag(new VirusEntity(VirusEntity.Method.DELETE, VirusEntity.CollectionName.e_white, entity.getName()));
                    udAllow.setOnClickListener(this.entityOnClickListener);
                    bRowLayout.addView(udAllow);
                }
            }
            
            TextView btnUninstall = new TextView(context);
            // Threat rows get the first label and a DELETE tag for the threat record. Virus and
            // white rows get the second label and an UNINSTALL tag for their own collection.
            btnUninstall.setText(VirusEntity.CollectionName.e_threat.equals(entity.getCollectionName()) ? "확인":"앱 삭제");
            // OR-ing in the flag keeps any paint flags that are already set.
            btnUninstall.setPaintFlags(btnUninstall.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
            btnUninstall.setPadding((int)(10*scale),(int)(10*scale),(int)(10*scale),(int)(10*scale));
            btnUninstall.setTag( VirusEntity.CollectionName.e_threat.equals(entity.getCollectionName()) ?
                                 new VirusEntity(VirusEntity.Method.DELETE, entity.getCollectionName(), entity.getName()) :
                                 new VirusEntity(VirusEntity.Method.UNINSTALL, entity.getCollectionName(), entity.getName())
                               );
            btnUninstall.setOnClickListener(this.entityOnClickListener);
            bRowLayout.addView(btnUninstall);

            rvEntityView.addView(bRowLayout);
        }

        return rvEntityView;
    }
}
