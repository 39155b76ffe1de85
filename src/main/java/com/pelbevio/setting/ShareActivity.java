/*
 * Shows the names of installed apps that accept plain-text ACTION_SEND shares, one inflated row
 * per app. getShareApps queries the PackageManager, getShareAppList turns each ResolveInfo into an
 * AppInfo, and initShareList adds one row per entry to the sharelist container. Only the back
 * button has a click listener; the rows show names and react to nothing.
 */
package com.pelbevio.setting;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.house.BaseActivity;
import com.pelbevio.model.AppInfo;

import java.util.ArrayList;
import java.util.List;

public class ShareActivity extends BaseActivity implements OnClickListener{
    
	private TextView btn_pre;
	private TextView btn_next;
	private TextView title;
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.my_share);
        init();
    }
 
    private void init(){
    	btn_pre = (TextView) this.findViewById(R.id.btn_pre);
		btn_next = (TextView) this.findViewById(R.id.btn_next);
		title = (TextView) this.findViewById(R.id.title);
		
		btn_pre.setVisibility(View.VISIBLE);
		btn_pre.setText(R.string.btn_back);
		btn_pre.setClickable(true);
		btn_pre.setOnClickListener(this);
		
		title.setText(R.string.recommand);
		
		btn_next.setVisibility(View.GONE);
		
		LinearLayout parent = (LinearLayout) this.findViewById(R.id.sharelist);
		initShareList(parent);
    }
    
    /**
     * The row's position picks its layout params: a lone row or a first row gets a 20-pixel top
     * margin, and later rows get none. With three apps, row 0 takes the i==0 branch, row 1 the
     * middle branch and row 2 the last-row branch.
     */
    private void initShareList(LinearLayout parent){
    	LayoutInflater inflater = LayoutInflater.from(this);
    	
    	List<AppInfo> shareAppInfos = getShareAppList();
    	// The list size is used only in the first-row and last-row tests below.
    	int size = shareAppInfos.size();
    	for(int i = 0;i<shareAppInfos.size();i++){
    		// Inflated with a null parent, so the XML root's layout params are dropped and the
    		// params built in the branch below are used.
    		RelativeLayout rel = (RelativeLayout) inflater.inflate(
    				R.layout.common_button_single, null);
    		RelativeLayout relativeLayout = rel;
    		// Tested first because a single app is both first and last; with size 1 only this
    		// branch runs.
    		if(i==0&&i==(size-1)){
    			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        		layoutParams.setMargins(0, 20, 0, 0);
        		layoutParams.addRule(RelativeLayout.LEFT_OF,R.layout.common_button_single);
    			parent.addView(relativeLayout, layoutParams);
    		}else if(i==0){
    			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        		layoutParams.setMargins(0, 20, 0, 0);
        		layoutParams.addRule(RelativeLayout.LEFT_OF,R.layout.common_button_top);
    			parent.addView(relativeLayout, layoutParams);
    		}else if(i==(size-1)){
    			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        		layoutParams.setMargins(0, 0, 0, 0);
        		layoutParams.addRule(RelativeLayout.LEFT_OF,R.layout.common_button_bottom);
    			parent.addView(relativeLayout, layoutParams);
    		}else{
    			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        		layoutParams.setMargins(0, 0, 0, 0);
        		layoutParams.addRule(RelativeLayout.LEFT_OF,R.layout.common_button_middle);
    			parent.addView(relativeLayout, layoutParams);
    		}
    		
    		// Only the label is shown; the package, class name and icon stored in AppInfo are not
    		// used here.
    		final TextView AppName = (TextView) relativeLayout.findViewById(R.id.left_txt_1);
    		AppName.setText(shareAppInfos.get(i).getAppName());
    		
    	}
    }
    
    // 搜索手机中所有可用于分享的程序
    public List<ResolveInfo> getShareApps(Context context) {
    	List<ResolveInfo> mApps = new ArrayList<ResolveInfo>();
    	// ACTION_SEND with the DEFAULT category and the text/plain type matches activities that
    	// accept shared text; flags 0 adds no further filtering.
    	Intent intent = new Intent(Intent.ACTION_SEND, null);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.setType("text/plain");
    	PackageManager pManager = context.getPackageManager();
    	mApps = pManager.queryIntentActivities(intent, 0);
    	return mApps;
    }
    
    //获得可用的分享应用列表
    private List<AppInfo> getShareAppList(){
    	
    	List<AppInfo> shareAppInfos = new ArrayList<AppInfo>();
    	PackageManager pManager = this.getPackageManager();
    	List<ResolveInfo> shareApps = getShareApps(this.getApplicationContext());  
    	if (shareApps == null) 
        { 
            return null; 
        } 
        else
        {     
    	 for (ResolveInfo resolveInfo : shareApps)
    	 {
    		 AppInfo appInfo = new AppInfo();
    		 // Each AppInfo copies the package and activity class from activityInfo, and loads its
    		 // label and icon through the PackageManager.
    		 appInfo.setAppPkgName(resolveInfo.activityInfo.packageName);
    		 appInfo.setAppLauncherClassName(resolveInfo.activityInfo.name);
    		 appInfo.setAppName(resolveInfo.loadLabel(pManager).toString());
    		 appInfo.setAppIcon(resolveInfo.loadIcon(pManager));
    		 shareAppInfos.add(appInfo);
    	 }
    	 return shareAppInfos;
    	} 
    }
    @Override
	public void onClick(View v) {
		// Only btn_pre has this listener, so back is the only case.
		switch(v.getId()){
		case R.id.btn_pre:
			closeActivity();
			break;
		}
	}

	
}
