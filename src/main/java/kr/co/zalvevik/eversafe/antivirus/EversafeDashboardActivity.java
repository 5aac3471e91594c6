/*
 * Shows an activity built in code by newInstanceView: a header, a three-page ViewFlipper of entity
 * lists (threat, virus, white) and a footer toolbar. While resumed, the activity hands
 * incomingHandler to the EversafeHelper singleton. Messages to that handler carry JSON entities
 * that are added to or removed from the per-collection adapters backing the lists. showAlertDlg
 * reads the intent's type and message extras and switches to the threat page. For loss or osThreat
 * it shows a non-cancelable dialog, and for killme it exits without one. onCreate builds the views
 * before showAlertDlg or changeDisplayedChild can run, since both use them.
 */
package kr.co.zalvevik.eversafe.antivirus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.HashMap;

import kr.co.zalvevik.eversafe.EversafeHelper;
import kr.co.zalvevik.eversafe.messages.MessageConverter;

import org.json.JSONObject;

/**
 * EVERSAFE 대시보드 기능입니다.<br/>
 * 대시보드 View<br/>
 * 앱 별 유해요소를 수집하여 표출합니다.<br/>
 * AndroidManifest.xml 에 Activity로 등록해야 동작합니다.</br>
 * 백신 대시보드를 생성하기 위한 기능
 */

public class EversafeDashboardActivity extends Activity {
	/**
	 * Static so other classes can read it through isSysteExit. It is set when the killme path
	 * starts exiting and reset on each onCreate.
	 */
	private static boolean systemExit = false;

	/**
	 * The index values match the order in which newInstanceView adds the ViewFlipper children: 0
	 * threat, 1 virus, 2 white.
	 */
	public enum ChildPageType {
		e_undefined(-1, null, null)
		, e_threat(0, null, null)
		, e_virus(1, "진단 내역", "검출된 유해요소입니다.")
		, e_white(2, "허용된 항목", "사용자가 이 기기에서 실행하도록 허용한 항목입니다.");

		final public int index;
		final public String subject;
		final public String description;

		ChildPageType(int index, String subject, String description) {
			this.index = index;
			this.subject = subject;
			this.description = description;
		}

		/**
		 * Scans values() in order; an unknown index such as 5 returns e_undefined rather than
		 * null, so a switch on the result always has a value.
		 */
		public static ChildPageType get(int index) {
			for (ChildPageType type: ChildPageType.values()) {
				if (type.index == index) {
					return type;
				}
			}

			return e_undefined;
		}
	}


	private static final String THREAT_DETECTION_NAME = "EVERSAFE";
	private static final String LOSS_DEVICE_PRODUCT_NAME = "EVERSAFE";
	private static final String PRODUCT_NAME = "EVERSAFE";
	private static final String COPYRIGHT = "© Sample Corp. All rights Reserved.";

    /**
     * Keyed by the collection names virus, white and threat, and filled in newInstanceView. Each
     * adapter here is also bound to a ListView, so changing one updates its page.
     */
    private final HashMap<String, VirusEntityArrayAdapter> collections = new HashMap<String, VirusEntityArrayAdapter>();
    /**
     * Entities currently listed, keyed by entity ID. Delete messages look up the stored instance
     * here, so the adapter is asked to remove the same object it was given.
     */
    private final HashMap<String, VirusEntity> entities = new HashMap<String, VirusEntity>();
    private Intent intent;
    private String action;

    /**
     * Becomes 1 once a loss dialog has been prepared, and from then on Back shows that dialog
     * again instead of leaving.
     */
    private int is_loss_device = 0;

	private ViewFlipper viewFlipper;
	/**
	 * Index of the displayed page. It stays -1 until the first page change, and incomingHandler
	 * uses -1 to open the virus page on the first message.
	 */
	protected int childPageIndex = -1;
	protected boolean isVirusForceMode = false;

	private LinearLayout toolbar;
	private Button toolbar_leftButton;
	private Button toolbar_rightButton;
	private TextView description;
	private TextView subject;
	/**
	 * Chooses the footer layout: 0 adds a second toolbar button and product texts, 1 keeps one
	 * button and shows a running notice.
	 */
	private static int isMobidoo = 0;

	private MessageConverter messageConverter;

    /**
     * Eversafe 핸들링을 위한 Handler
     */
	private final Handler incomingHandler = new Handler(new Handler.Callback() {
		/*
		 * 전송받은 데이터 기반 분기처리
		 *
		 * @see android.os.Handler$Callback#handleMessage(android.os.Message)
		 */
		@Override
		public boolean handleMessage(Message msg) {
			// msg.obj must be a JSONObject describing one entity. A different type or a
			// VirusEntity failure throws into the catch below, and that message is dropped.
			try {
				VirusEntity entity = new VirusEntity((JSONObject) msg.obj);
				String method = entity.getMethod();
				String key = entity.getCollectionName();

				// The first message moves from the initial state to the virus page so the list
				// becomes visible.
				if (childPageIndex == -1) {
					changeDisplayedChild(ChildPageType.e_virus.index);
				}
				VirusEntityArrayAdapter adapter;
				// add and add_force both insert. A plain add to the virus collection clears force
				// mode, and add_force to any collection sets it.
				if ("add".equals(method) || "add_force".equals(method)) {
					if ("add".equals(method)) {
						if ("virus".equals(key)) {
							isVirusForceMode = false;
						}
					} else if ("add_force".equals(method)) {
						isVirusForceMode = true;
					}
					// For a collection name other than virus, white or threat, a new adapter not
					// bound to any page receives the entity, so no list shows it.
					adapter = collections.get(key);
					if (adapter == null) {
						adapter = new VirusEntityArrayAdapter(EversafeDashboardActivity.this);
					}

					// A repeated ID replaces the map entry, but the adapter gets another row.
					entities.put(entity.getId(), entity);
					adapter.add(entity);
				} else if ("delete".equals(method) || "uninstall".equals(method)) {
					adapter = collections.get(key);
					if (adapter == null) {
						adapter = new VirusEntityArrayAdapter(EversafeDashboardActivity.this);
					}
					// A delete or uninstall for an ID that was never added returns without
					// touching any adapter.
					if (!entities.containsKey(entity.getId())) {
						return true;
					}
					// Uses the stored instance rather than the one just parsed, because that is
					// the object the adapter received on add.
					entity = entities.remove(entity.getId());
					adapter.remove(entity);
				} else {
					// Other methods are ignored; returning true marks the message handled either
					// way.
					return true;
				}
				// Reached only after an add or remove, so the bound ListView redraws with the
				// change.
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
			}
			return true;
		}
	});

	private final View.OnClickListener toolbarOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				Object tag = v.getTag();
				// Buttons carry their target page as a ChildPageType tag set in
				// changeDisplayedChild; only the virus and white tags switch pages.
				if (tag instanceof ChildPageType) {
					ChildPageType type = (ChildPageType) tag;
					switch(type) {
						case e_virus:
						case e_white:
							changeDisplayedChild(type.index);
							break;
						default:
					}
				}
			} catch (Exception e) {
			}
		}
	};

	/**
	 * 항목의 상세항목을 표출하기 위한 Listener
	 */
	private View.OnClickListener entityOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			// When the clicked view's tag is a VirusEntity, its JSON is passed to
			// EversafeHelper.option.
			if(tag instanceof VirusEntity) {
				VirusEntity entity = (VirusEntity) tag;
				EversafeHelper eversafeHelper = EversafeHelper.getInstance();
				eversafeHelper.option(entity.asJson());
			}
		}
	};

	/**
	 * Empties the ID map and every adapter and notifies each so the lists redraw empty. onResume
	 * calls it before handing the handler over again.
	 */
	private final void clearCollections(){
		entities.clear();
		for (VirusEntityArrayAdapter adapter: collections.values()) {
			adapter.clear();
			adapter.notifyDataSetChanged();
		};
	}

	/**
	 * @return EversafeDashboardActivity class 내부 systemExit 값
	 */
	public static boolean isSysteExit() {
		return systemExit;
	}

	/**
	 * 대시보드 생성을 리턴하는 Method
	 *
	 * @return 대시보드 View
	 */
	private final View newInstanceView() {
		// All three adapters share entityOnClickListener and are stored under the names that
		// incoming messages use as collection keys.
		VirusEntityArrayAdapter vrsAdapter = new VirusEntityArrayAdapter(EversafeDashboardActivity.this, entityOnClickListener);
		VirusEntityArrayAdapter whtAdapter = new VirusEntityArrayAdapter(EversafeDashboardActivity.this, entityOnClickListener);
		VirusEntityArrayAdapter thrAdapter = new VirusEntityArrayAdapter(EversafeDashboardActivity.this, entityOnClickListener);
		collections.put("virus", vrsAdapter);
		collections.put("white", whtAdapter);
		collections.put("threat", thrAdapter);

		// Requires mapping between dip and px (by display density ratio)
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		float density = displayMetrics.density;

		RelativeLayout mainLayout = new RelativeLayout(this);
		mainLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		// A killme message gives a transparent background, since showAlertDlg then moves the task
		// back and exits instead of showing the dashboard.
		if (intent.getStringExtra("message") != null && intent.getStringExtra("message").equals("killme"))
			mainLayout.setBackgroundColor(Color.TRANSPARENT);
		else {
			mainLayout.setBackgroundColor(Color.rgb(106, 148, 205));
		}

		// content layout param for header container
		LinearLayout headerLayout = new LinearLayout(this);
		// The fixed IDs 1 for the header and 2 for the footer let the flipper's BELOW and ABOVE
		// rules point at them.
		headerLayout.setId(Integer.valueOf(1));
		RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		headerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
		headerLayout.setLayoutParams(headerParams);
		// Sizes are in dp and become pixels by multiplying by density, truncated by the cast. For
		// example, 10 dp at density 2.0 gives 20 px, and at 1.5 it gives 15 px.
		headerLayout.setPadding((int)(10 * density), (int)(10 * density), (int)(10 * density), (int)(10 * density));
		headerLayout.setOrientation(LinearLayout.VERTICAL);
		subject = new TextView(this);
		subject.setTextColor(Color.WHITE);
		subject.setPaintFlags(subject.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		subject.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.f);
			headerLayout.addView(subject);
		description = new TextView(this);
		description.setTextColor(Color.WHITE);
		description.setPaintFlags(description.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		headerLayout.addView(description);
		mainLayout.addView(headerLayout);

		// content layout param for footer container
		LinearLayout footerLayout = new LinearLayout(this);
		footerLayout.setId(Integer.valueOf(2));
		RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		footerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
		footerLayout.setLayoutParams(footerParams);
		footerLayout.setPadding((int)(10 * density), (int)(10 * density), (int)(10 * density), (int)(10 * density));
		footerLayout.setOrientation(LinearLayout.VERTICAL);
		footerLayout.setBackgroundColor(Color.BLACK);

		toolbar = new LinearLayout(this);
		LinearLayout.LayoutParams toolbarParams = new LinearLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		toolbarParams.gravity = Gravity.CENTER;
		toolbar.setLayoutParams(toolbarParams);
		toolbar.setPadding((int)(10 * density), (int)(5 * density), (int)(10 * density), (int)(5 * density));
		toolbar.setOrientation(LinearLayout.HORIZONTAL);

		toolbar_leftButton = new Button(this);
		toolbar.addView(toolbar_leftButton);

		// The right button is created only when isMobidoo is 0, and changeDisplayedChild uses it
		// only on branches that check this flag.
		if(isMobidoo == 0) {
			toolbar_rightButton = new Button(this);
			toolbar.addView(toolbar_rightButton);
		}

		footerLayout.addView(toolbar);


		if(isMobidoo == 1){
			TextView copyright = new TextView(this);
			copyright.setText("Anti-Virus is running...");
			copyright.setTextSize(9.f);
			copyright.setTextColor(Color.LTGRAY);
			footerLayout.addView(copyright);
		}
		else{
			TextView product_name= new TextView(this);

			// On first creation action is still null here, because onCreate builds this view
			// before showAlertDlg sets it, so PRODUCT_NAME is used.
			if (action != null) {
				if(action.equals("loss"))
					product_name.setText(LOSS_DEVICE_PRODUCT_NAME);
				else if(action.equals("osThreat"))
					product_name.setText(THREAT_DETECTION_NAME);
				else
					product_name.setText(PRODUCT_NAME);
			}
			else
				product_name.setText(PRODUCT_NAME);
			product_name.setTextSize(18.f);
			product_name.setTextColor(Color.WHITE);
			product_name.setPaintFlags(product_name.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
			footerLayout.addView(product_name);

			TextView product_version = new TextView(this);
			product_version.setText("제품 버전: 3.4.2");
			product_version.setTextSize(9.f);
			product_version.setTextColor(Color.LTGRAY);
			footerLayout.addView(product_version);

			TextView copyright = new TextView(this);
			copyright.setText(COPYRIGHT);
			copyright.setTextSize(9.f);
			copyright.setTextColor(Color.LTGRAY);
			footerLayout.addView(copyright);
		}


		mainLayout.addView(footerLayout);

		// custom layout param for center container
		viewFlipper = new ViewFlipper(this);
		RelativeLayout.LayoutParams centerParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);

		// The flipper fills the space between header and footer; both IDs must be set before these
		// rules are added.
		centerParams.addRule(RelativeLayout.BELOW, headerLayout.getId());
		centerParams.addRule(RelativeLayout.ABOVE, footerLayout.getId());
		viewFlipper.setLayoutParams(centerParams);

		// ListView

		ListView threatListView = new ListView(this);
		threatListView.setAdapter(thrAdapter);
		threatListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		FrameLayout.LayoutParams listViewParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		listViewParams.leftMargin = (int) (10 * density);
		listViewParams.rightMargin = (int) (10 * density);
		threatListView.setLayoutParams(listViewParams);
		threatListView.setDividerHeight((int) (2 * density));
		threatListView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
		// The three lists must be added in the order threat, virus, white, because
		// changeDisplayedChild passes ChildPageType.index directly to setDisplayedChild.
		viewFlipper.addView(threatListView);


		// List View - virus
		ListView virusListView = new ListView(this);
		virusListView.setAdapter(vrsAdapter);
		virusListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		FrameLayout.LayoutParams vrsListViewParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		vrsListViewParams.leftMargin = (int) (10 * density);
		vrsListViewParams.rightMargin = (int) (10 * density);
		virusListView.setLayoutParams(vrsListViewParams);
		virusListView.setDividerHeight((int) (2 * density));
		virusListView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
		viewFlipper.addView(virusListView);

		// List View - white
		ListView whiteListView = new ListView(this);
		whiteListView.setAdapter(whtAdapter);
		whiteListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		FrameLayout.LayoutParams whtListViewParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		whtListViewParams.leftMargin = (int) (10 * density);
		whtListViewParams.rightMargin = (int) (10 * density);
		whiteListView.setLayoutParams(whtListViewParams);
		whiteListView.setDividerHeight((int) (2 * density));
		whiteListView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
		viewFlipper.addView(whiteListView);


		mainLayout.addView(viewFlipper);

		return mainLayout;
	}

	/**
	 * 자식 페이지 변경을 위한 기능<br/>
	 *
	 * @param childIndex	: 표출할 내역 (0-위협 내역, 1-진단 내역, 2-허용된 항목)
	 */
	protected void changeDisplayedChild(int childIndex) {
		// Indices outside 0 to 2 map to e_undefined. Like e_threat, it falls to the default
		// branch.
		ChildPageType type = ChildPageType.get(childIndex);

		this.childPageIndex = type.index;
		viewFlipper.setDisplayedChild(type.index);

		switch (type) {
			case e_virus:
				subject.setVisibility(View.VISIBLE);
				description.setVisibility(View.VISIBLE);
				toolbar.setVisibility(View.VISIBLE);

				// The header texts come from messageConverter, so it must be assigned before a
				// virus or white page is shown; onCreate sets it right after building the view.
				subject.setText(messageConverter.convertAVSubject(type));
				description.setText(messageConverter.convertAVDescription(type));

				toolbar_leftButton.setVisibility(View.VISIBLE);
				toolbar_leftButton.setText(messageConverter.convertAVSubject(ChildPageType.e_virus));
				toolbar_leftButton.setOnClickListener(toolbarOnClickListener);
				toolbar_leftButton.setTag(ChildPageType.e_virus);
				// The button for the current page is disabled and the other is enabled. With
				// isMobidoo 1 there is only the virus button, and it stays enabled.
				if(isMobidoo == 1){
					toolbar_leftButton.setEnabled(true);
				}else{
					toolbar_leftButton.setEnabled(false);
					toolbar_rightButton.setVisibility(View.VISIBLE);
					toolbar_rightButton.setText(messageConverter.convertAVSubject(ChildPageType.e_white));
					toolbar_rightButton.setOnClickListener(toolbarOnClickListener);
					toolbar_rightButton.setTag(ChildPageType.e_white);
					toolbar_rightButton.setEnabled(true);
				}

				break;
			case e_white:
				subject.setVisibility(View.VISIBLE);
				description.setVisibility(View.VISIBLE);
				toolbar.setVisibility(View.VISIBLE);

				subject.setText(messageConverter.convertAVSubject(type));
				description.setText(messageConverter.convertAVDescription(type));

				toolbar_leftButton.setVisibility(View.VISIBLE);
				toolbar_leftButton.setText(messageConverter.convertAVSubject(ChildPageType.e_virus));
				toolbar_leftButton.setOnClickListener(toolbarOnClickListener);
				toolbar_leftButton.setTag(ChildPageType.e_virus);
				toolbar_leftButton.setEnabled(true);
				if(isMobidoo == 0) {
					toolbar_rightButton.setVisibility(View.VISIBLE);
					toolbar_rightButton.setText(messageConverter.convertAVSubject(ChildPageType.e_white));
					toolbar_rightButton.setOnClickListener(toolbarOnClickListener);
					toolbar_rightButton.setTag(ChildPageType.e_white);
					toolbar_rightButton.setEnabled(false);
				}
				break;
			// The threat page and unknown pages show only the list, with the header and toolbar
			// hidden.
			default:
				subject.setVisibility(View.GONE);
				description.setVisibility(View.GONE);
				toolbar.setVisibility(View.GONE);

				break;
		}
	}

	@Override
	public void onBackPressed() {
		// After a loss dialog, Back shows it again. With isMobidoo 1, Back sends the app home and
		// ends the process. Otherwise the task only moves to the background and the activity stays
		// alive.
		if(is_loss_device == 1)
			showAlertDlg("loss");
		else if (isMobidoo == 1) {
			moveTaskToBack(true);
			// 종료
			finish();
			Intent homeIntent = new Intent(Intent.ACTION_MAIN);
			homeIntent.addCategory(Intent.CATEGORY_HOME);
			homeIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(homeIntent);

			System.exit(0);
		}
		else
			moveTaskToBack(true);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reset on each creation so a new dashboard does not report an exit begun by an earlier
		// killme.
		systemExit = false;
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		intent = this.getIntent();

		// The views must exist before showAlertDlg runs, because it switches pages through them.
		setContentView(newInstanceView());

		messageConverter = EversafeHelper.getInstance().getMessageConverter();

		// pop정보를 받아 화면 표출
		showAlertDlg(null);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * android.app.Activity#onNewIntent(android.content.Intent)
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			// setIntent is needed because showAlertDlg reads getIntent rather than this parameter.
			this.setIntent(intent);
			showAlertDlg(null);
		}
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onPause()
     */
    @Override
	protected void onPause() {
		// Replaces the handler given to EversafeHelper.option in onResume with null while the
		// activity is paused.
		EversafeHelper.getInstance().option(null);
		super.onPause();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		// The lists are cleared before the handler is handed over, so entries that arrive after
		// resume start from empty.
		clearCollections();
		EversafeHelper eversafeHelper = EversafeHelper.getInstance();
		eversafeHelper.option(incomingHandler);

		super.onResume();
	}

	/**
	 * 액션에 따른 Alert 메세지 표출 / 종료 기능<br/>
	 * type 이 null 일 경우 전달받은 데이터 기준 처리
	 *
	 * @param type	: 액션 (loss / osThreat / default)
	 */
	public void showAlertDlg(String type) {
		intent = this.getIntent();
		// An explicit type takes priority over the intent's type extra. onBackPressed passes loss,
		// while onCreate and onNewIntent pass null and rely on the extra.
		this.action = type == null ? intent.getStringExtra("type") : type; //INTENT ACTION
		if (this.action == null)
			return;

		if (this.action != null && (this.action.equals("loss") || this.action.equals("osThreat"))) {
			AlertDialog.Builder lossDeviceDlg = new AlertDialog.Builder(
					EversafeDashboardActivity.this);
			// Both loss and osThreat show the threat page, which hides the header and toolbar
			// behind the dialog.
			childPageIndex = ChildPageType.e_threat.index;
			changeDisplayedChild(childPageIndex);
			if (action.equals("loss")) {
				is_loss_device = 1;

				// The dialog cannot be cancelled and has only its positive button, which opens the
				// system uninstall screen for this app's package.
				lossDeviceDlg
						.setTitle("분실기기").setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(intent.getStringExtra("message"))
						.setCancelable(false)
						.setPositiveButton("삭제", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								Uri uri = Uri.parse("package:" + getApplicationContext().getPackageName());
								Intent deleteApp = new Intent(Intent.ACTION_DELETE);
								deleteApp.setData(uri);
								deleteApp.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
								startActivity(deleteApp);
							}
						});
			} else {
				// When the message extra is killme, osThreat exits without a dialog. The task
				// moves back, systemExit is set, and EversafeHelper.systemExit is called with 10.
				if ("killme".equals(intent.getStringExtra("message"))) {
					this.moveTaskToBack(true);
					systemExit = true;
					EversafeHelper.getInstance().systemExit(this, 10);
				} else {
					// The positive button closes the dialog, moves the task back and asks
					// EversafeHelper to exit.
					lossDeviceDlg
							.setTitle("Eversafe").setIcon(android.R.drawable.ic_dialog_alert)
							.setMessage(intent.getStringExtra("message"))
							.setCancelable(false)
							.setPositiveButton("종료", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									EversafeDashboardActivity.this.moveTaskToBack(true);
									EversafeHelper.getInstance().systemExit(EversafeDashboardActivity.this);
								}
						});
				}
			}
			AlertDialog alert = lossDeviceDlg.create();
			// On the killme path the builder has no content; systemExit being true keeps this
			// empty dialog from showing.
			if (!systemExit) {
				alert.show();
			}
		}
	}
}
