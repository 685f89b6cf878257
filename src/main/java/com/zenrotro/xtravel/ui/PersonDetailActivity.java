/*
 * Lets the signed-in user edit profile fields (avatar, nickname, gender and home city), opens a
 * password screen, and shows the phone number only masked. onResume reloads the stored User into
 * the user field and the views, and the edit handlers later read that field, so it must have run
 * before any edit is sent. Each edit posts access_token plus a key/value pair, or for the avatar a
 * multipart file, and its callback writes the new value into the views and saves the User back
 * through XTravel. The avatar path runs gallery or camera, then system crop, then file save and
 * upload, chained by request code through startActivityForResult and onActivityResult.
 */
package com.zenrotro.xtravel.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenrotro.xtravel.R;
import com.zenrotro.xtravel.XTravel;
import com.zenrotro.xtravel.model.MultipartRequest;
import com.zenrotro.xtravel.model.MultipartRequestParams;
import com.zenrotro.xtravel.model.User;
import com.zenrotro.xtravel.ui.view.LoadingDialog;
import com.zenrotro.xtravel.ui.view.RoundedImageView;
import com.zenrotro.xtravel.util.GetResourceUtil;
import com.zenrotro.xtravel.util.ImageUtil;
import com.zenrotro.xtravel.util.JSONUtils;
import com.zenrotro.xtravel.util.ToastUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class PersonDetailActivity extends BaseActivity implements View.OnClickListener {
	private LinearLayout headLy, nicknameLy, addressLy, genderLy, phoneLy;
	private TextView nicknameTv, genderTv, addressTv, phoneNumberTv, pwdTv;
	private RoundedImageView headIv;
	/**
	 * The four request codes must stay distinct, since onActivityResult tells gallery, camera,
	 * crop and city results apart only by this value.
	 */
	private final static int IMAGE_REQUEST_CODE = 0; // 打开本地相册的请求码
	private final static int CITY_REQUEST_CODE = 5; // 常居地的请求码
	private final static int CAMERA_REQUEST_CODE = 1; // 拍摄图片的请求码
	private final static int RESULT_REQUEST_CODE = 2; // 图片剪辑过程的请求码
	private AlertDialog.Builder genderDialog, nickNameDialog;
	/**
	 * The order fixes the index meaning: 0 man, 1 woman, 2 secret; choiceNumber, onResume and both
	 * switches in the gender dialog rely on it.
	 */
	final String[] genderItems = new String[] {
			GetResourceUtil.getString(R.string.man),
			GetResourceUtil.getString(R.string.woman),
			GetResourceUtil.getString(R.string.secret) };
	final String[] headItems = new String[] { "选择本地图片", "打开相机" };
	private TextView userName;
	/**
	 * Index into genderItems of the current gender, set by onResume from the stored value and
	 * changed by clicks in the gender dialog.
	 */
	private int choiceNumber;
	private int lastNumber;
	/**
	 * One fixed file shared by the camera output, the cropped image save and the upload; it is
	 * deleted when the upload gets a server response.
	 */
	private File headFile;
	/**
	 * Set to headFile's path before the crop starts and read again when the crop result arrives.
	 */
	private String headPath;
	/**
	 * Filled in onResume and again for the city result; onCreate uses a local variable of the same
	 * name instead.
	 */
	private User user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_persondetail);
		initView();
		initNickNameDialog();
		// This local User only feeds the masked phone number; the field user is filled later in
		// onResume.
		User user = XTravel.getUserData();
		if (user == null) {
			phoneNumberTv.setText("***********");
		} else {
			// Keeps indices 0–2 and 7–10 of the phone and replaces 3–6 with four asterisks, so an
			// 11-character number shows 3 + 4 + 4 characters; substring(7, 11) needs at least 11
			// characters.
			String number = user.getPhone().substring(0, 3) + "****"
					+ user.getPhone().substring(7, 11);
			phoneNumberTv.setText(number);
		}
	}

	private void initView() {
		getSupportActionBar().setTitle("编辑个人资料");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(XTravel.backArrowDrawable);

		headLy = (LinearLayout) findViewById(R.id.activity_persondetail_head);
		nicknameLy = (LinearLayout) findViewById(R.id.activity_persondetail_nickname);
		genderLy = (LinearLayout) findViewById(R.id.activity_persondetail_gender);
		addressLy = (LinearLayout) findViewById(R.id.activity_persondetail_address);
		phoneLy = (LinearLayout) findViewById(R.id.activity_persondetail_ly_phone);
		nicknameTv = (TextView) findViewById(R.id.activity_persondetail_tv_nickname);
		genderTv = (TextView) findViewById(R.id.activity_persondetail_tv_gender);
		addressTv = (TextView) findViewById(R.id.activity_persondetail_tv_address);
		phoneNumberTv = (TextView) findViewById(R.id.activity_persondetail_tv_phone);
		pwdTv = (TextView) findViewById(R.id.activity_persondetail_pwd);
		headIv = (RoundedImageView) findViewById(R.id.activity_persondetail_iv_head);

		headLy.setOnClickListener(this);
		nicknameLy.setOnClickListener(this);
		genderLy.setOnClickListener(this);
		addressLy.setOnClickListener(this);
		pwdTv.setOnClickListener(this);
		phoneLy.setOnClickListener(this);
		// The camera writes here, and the crop result is saved here too.
		headFile = new File(Environment.getExternalStorageDirectory(), "xtavelHead.jpg");
	}

	private void initNickNameDialog() {
		nickNameDialog = new AlertDialog.Builder(this);
		LayoutInflater factory = LayoutInflater.from(this);
		View textEntryView = factory.inflate(
				R.layout.activity_persondetail_dialog_name, null);
		userName = (EditText) textEntryView.findViewById(R.id.etUserName);
		// Prefills the current nickname; since onClick rebuilds this dialog on every tap, the
		// prefill follows the latest nickname.
		userName.setText(nicknameTv.getText().toString().trim());
		userName.requestFocus();
		userName.setFocusable(true);
		nickNameDialog.setTitle("请输入您的昵称");
		nickNameDialog.setView(textEntryView);
		nickNameDialog.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// 通过反射修改mShowing，使输入不合法时对话框不关闭
						if (TextUtils.isEmpty(userName.getText().toString().trim())) {
							ToastUtil.showToast("昵称不能为空");
							try {
								// mShowing is looked up on the dialog's superclass; setting it
								// false makes the dialog look already closed, so the dismiss that
								// follows the button click leaves it on screen.
								Field field = dialog.getClass().getSuperclass()
										.getDeclaredField("mShowing");
								field.setAccessible(true);
								field.set(dialog, false);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if(userName.getText().toString().trim().length() > 15) {
							ToastUtil.showToast("昵称不能超过15个字符");
							try {
								Field field = dialog.getClass().getSuperclass()
										.getDeclaredField("mShowing");
								field.setAccessible(true);
								field.set(dialog, false);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							// 关闭dialog
							try {
								InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(userName.getWindowToken(), 0);
								// Setting mShowing back to true is needed because an earlier
								// rejected press on this same dialog may have left it false, which
								// would keep the dialog open.
								Field field = dialog.getClass().getSuperclass()
										.getDeclaredField("mShowing");
								field.setAccessible(true);
								field.set(dialog, true);
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							// The value sent is trimmed exactly as it was validated.
							Map<String, String> params = new HashMap<String, String>();
							params.put("access_token", user.getToken());
							params.put("key", "nickname");
							params.put("value", userName.getText().toString().trim());
							XTravel.requestNet("https://api.v3.travel.example/" + XTravel.ACCOUNT_INFO_URL, params, "昵称修改中", PersonDetailActivity.this, new XTravel.RemoteCallback() {
								
								@Override
								public void getStringResponse(String response) {
									// The text is read from the EditText again when the response
									// arrives, not copied at the time of the click.
									nicknameTv.setText(userName.getText().toString().trim());
									user.setNickname(userName.getText().toString().trim());
									XTravel.putUserData(user);
								}
							});
						}
					}
				});
		nickNameDialog.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							// Cancel also restores mShowing to true, so a dialog kept open by a
							// rejected OK press can now close.
							Field field = dialog.getClass().getSuperclass()
									.getDeclaredField("mShowing");
							InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(userName.getWindowToken(), 0);
							field.setAccessible(true);
							field.set(dialog, true);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				});
		// Back and outside touches cannot close the dialog; only the two buttons can.
		nickNameDialog.setCancelable(false);
	}

	private void initGenderDialog() {
		genderDialog = new AlertDialog.Builder(this);
		genderDialog.setTitle("性别选择");
		// lastNumber keeps the choice from before the dialog opened. Cancel restores it.
		lastNumber = choiceNumber;
		// Preselects the current gender index.
		genderDialog.setSingleChoiceItems(genderItems, choiceNumber,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// A click only moves choiceNumber; nothing is sent until OK.
						choiceNumber = i;
					}
				});
		genderDialog.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						Map<String, String> params = new HashMap<String, String>();
						params.put("access_token", user.getToken());
						params.put("key", "gender");
						// Maps the index to the resource string, e.g. choiceNumber 1 sends the
						// woman string.
						switch (choiceNumber) {
						case 0:
							params.put("value", GetResourceUtil.getString(R.string.man));
							break;
						case 1:
							params.put("value", GetResourceUtil.getString(R.string.woman));
							break;
						case 2:
							params.put("value", GetResourceUtil.getString(R.string.secret));
							break;
						}
						XTravel.requestNet("https://api.v3.travel.example/" + XTravel.ACCOUNT_INFO_URL, params, "性别修改中", PersonDetailActivity.this, new XTravel.RemoteCallback() {
							
							@Override
							public void getStringResponse(String response) {
								// The callback maps the index again and then stores genderTv's
								// text as the user's gender.
								if (choiceNumber >= 0) {
									switch (choiceNumber) {
									case 0:
										genderTv.setText(GetResourceUtil.getString(R.string.man));
										break;
									case 1:
										genderTv.setText(GetResourceUtil.getString(R.string.woman));
										break;
									case 2:
										genderTv.setText(GetResourceUtil.getString(R.string.secret));
										break;
									default:
										break;
									}
								}
								user.setGender(genderTv.getText().toString().trim());
								XTravel.putUserData(user);
							}
						});
					}
				});
		genderDialog.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						choiceNumber = lastNumber;
					}
				});
	}

	@Override
	public void onClick(View view) {
		// Dispatches by the id of the clicked row or text view.
		switch (view.getId()) {
		case R.id.activity_persondetail_head:
			new AlertDialog.Builder(this)
					.setTitle("选择头像")
					.setItems(headItems,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									switch (which) {
									case 0:// 选择本地照片

										Intent intentFromGallery = new Intent(
												Intent.ACTION_PICK,
												MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
										// The gallery result comes back under IMAGE_REQUEST_CODE
										// with the picked image's Uri in the result Intent.
										startActivityForResult(intentFromGallery,
												IMAGE_REQUEST_CODE);
										break;
									case 1:// 拍照
										dialog.dismiss();
										// 调用系统的拍照功能
										Intent intentFromCapture = new Intent(
												MediaStore.ACTION_IMAGE_CAPTURE);
										intentFromCapture.putExtra("camerasensortype", 2);
										intentFromCapture.putExtra("autofocus", true); // 自动对焦
										intentFromCapture.putExtra("fullScreen", false);
										intentFromCapture.putExtra("showActionIcons", false);
										// 指定调用相机拍照后照片的储存路径
										intentFromCapture.putExtra(
												MediaStore.EXTRA_OUTPUT,
												Uri.fromFile(headFile));
										startActivityForResult(
												intentFromCapture,
												CAMERA_REQUEST_CODE);
										break;
									default:
										break;
									}
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();
			break;
		case R.id.activity_persondetail_nickname:
			// Rebuilt on each tap so the field holds the current nickname; the keyboard is then
			// forced open.
			initNickNameDialog();
			nickNameDialog.show();
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.showSoftInput(userName, InputMethodManager.SHOW_FORCED);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
					InputMethodManager.HIDE_IMPLICIT_ONLY);
			break;
		case R.id.activity_persondetail_gender:
			// Rebuilt on each tap so lastNumber captures the choice at the moment the dialog
			// opens.
			initGenderDialog();
			genderDialog.show();
			break;
		case R.id.activity_persondetail_address:
			Intent longLiveIntent = new Intent(this, LongLiveActivity.class);
			// The choice comes back under CITY_REQUEST_CODE with "id" and "name" extras read in
			// onActivityResult.
			startActivityForResult(longLiveIntent, CITY_REQUEST_CODE);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			break;
		case R.id.activity_persondetail_ly_phone:
			ToastUtil.showToast("暂不支持修改手机号");
			break;
		case R.id.activity_persondetail_pwd:
			Intent repairIntent = new Intent(this, RepairPwdActivity.class);
			// No result is expected back from the password screen.
			startActivity(repairIntent);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action-bar home arrow just closes this screen.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * 检查SD卡是否存在
	 * 
	 * @return
	 */
	public boolean hasSdcard() {
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts; any other state, including read-only, returns false.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * activity获取图片的回调方法
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_CANCELED are handled below; a cancelled pick, photo, crop or
		// city choice changes nothing.
		super.onActivityResult(requestCode, resultCode, data);
		// 回调成功
		if (resultCode != RESULT_CANCELED) {
			// 根据上传的文件类型进行相应处理
			switch (requestCode) {
			// 选择本地照片返回
			case IMAGE_REQUEST_CODE:
				// The cropped picture is saved to and uploaded from headFile, as for the camera, so
				// the picked image itself stays as it is.
				headPath = headFile.getPath();
				// Size 100 asks the crop for a 100×100 square.
				startPhotoZoom(data.getData(), 100);
				break;
			case CAMERA_REQUEST_CODE:
				// 拍照返回，没有sdcard时提示不可用
				if (hasSdcard()) {
					headPath = headFile.getPath();
					// Crops from the file the camera just wrote.
					startPhotoZoom(Uri.fromFile(headFile), 100);
				} else {
					ToastUtil.showToast("sd卡不可用");
				}
				break;
			case RESULT_REQUEST_CODE:
				if (data != null) {
					// 返回的bitmap在这里进行处理，朝服务器上传操作，保存至本地等等
					Bitmap bitmap = data.getExtras().getParcelable("data");
					// 保存头像到文件
					saveBitmap2file(bitmap, headPath);
					// resizeBitmap reads the file written just above, so that save must come
					// first; its 400×400 result then overwrites the same file before upload.
					Bitmap resizedBitmap = ImageUtil.resizeBitmap(headPath, 400, 400);
					saveBitmap2file(resizedBitmap, headPath);
					// The view shows the cropped bitmap, while the upload sends the file at
					// headPath.
					setPicToView(bitmap, headPath);
				}
				break;
			case CITY_REQUEST_CODE:
				// The user is reloaded before its token is read for the request.
				user = XTravel.getUserData();
				Map<String, String> params = new HashMap<String, String>();
				params.put("access_token", user.getToken());
				params.put("key", "city_code");
				// The returned "id" is sent as city_code; "name" is only shown and stored locally.
				params.put("value", data.getStringExtra("id"));
				XTravel.requestNet("https://api.v3.travel.example/" + XTravel.ACCOUNT_INFO_URL, params, "常居地修改中", PersonDetailActivity.this, new XTravel.RemoteCallback() {
					
					@Override
					public void getStringResponse(String response) {
						// data is the method parameter, still readable when the callback runs.
						addressTv.setText(data.getStringExtra("name"));
						user.setCityName(data.getStringExtra("name"));
						user.setCity_code(data.getStringExtra("id"));
						XTravel.putUserData(user);
					}
				});
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 启动系统裁剪，裁剪为正方形图片
	 * 
	 * @param uri
	 * @param size
	 */
	public void startPhotoZoom(Uri uri, int size) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", size);
		intent.putExtra("outputY", size);
		// return-data makes the crop activity put the bitmap in the result extras under "data",
		// which the RESULT_REQUEST_CODE case reads.
		intent.putExtra("return-data", true);
		// onActivityResult reads the cropped bitmap under RESULT_REQUEST_CODE.
		startActivityForResult(intent, RESULT_REQUEST_CODE);
	}

	/**
	 * 上传头像，并将进行剪裁后的图片显示到UI界面上
	 * 
	 * @param bitmap
	 * @param headPath
	 */
	private void setPicToView(Bitmap bitmap, final String headPath) {
		MultipartRequestParams multipartRequestParams = new MultipartRequestParams();
		// Two multipart fields: the token and the avatar file at headPath.
		multipartRequestParams.put("access_token", user.getToken());
		multipartRequestParams.put("avatar", new File(headPath));
		requestNet("https://api.v3.travel.example/" + XTravel.ACCOUNT_AVATAR_URL, multipartRequestParams, "头像修改中", PersonDetailActivity.this);
		// The cropped bitmap is shown at once; on status 200 the response handler replaces it with
		// the image at the server URL.
		Drawable drawable = new BitmapDrawable(bitmap);
		headIv.setImageDrawable(drawable);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs each time the screen returns to the front, so views match the stored User after any
		// edit or sub-screen.
		user = XTravel.getUserData();
		if (user != null && !TextUtils.isEmpty(user.getAvatar())) {
			XTravel.displayImage(user.getAvatar(), headIv);
		} else {
			headIv.setImageDrawable(GetResourceUtil.getDrawable(R.drawable.avatar));
		}
		if (user != null && !TextUtils.isEmpty(user.getNickname())) {
			nicknameTv.setText(user.getNickname());
		} else {
			nicknameTv.setText("未填写");
		}
		if (user != null && !TextUtils.isEmpty(user.getCity_code())) {
			addressTv.setText(user.getCityName());
		} else {
			addressTv.setText("未设置");
		}
		if (user != null && !TextUtils.isEmpty(user.getGender())) {
			genderTv.setText(user.getGender());
			// Matches literal strings, e.g. "男" gives 0; a non-empty gender matching none leaves
			// choiceNumber as it was.
			if (user.getGender().equals("男")) {
				choiceNumber = 0;
			} else if (user.getGender().equals("女")) {
				choiceNumber = 1;
			} else if (user.getGender().equals("保密")) {
				choiceNumber = 2;
			}
		} else {
			// An empty or missing gender is shown as "保密" with index 2.
			genderTv.setText("保密");
			choiceNumber = 2;
		}
	}
	
	/**
	 * Shows a LoadingDialog, using "加载中" when text is null or empty, and enqueues a multipart POST
	 * on XTravel's shared queue; both listeners close the dialog.
	 */
	public void requestNet(String url, MultipartRequestParams params, String text, Context context) {
		final LoadingDialog loadingDialog = new LoadingDialog(context);
		loadingDialog.setText(TextUtils.isEmpty(text) ? "加载中" : text);
		loadingDialog.show();
		MultipartRequest avatarRequest = new MultipartRequest(url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						loadingDialog.dismiss();
						// headFile, which holds the picture taken or cropped, is deleted on every
						// server response, whatever its status.
						deleteFile(headFile);
						// A missing status reads as 0, so any reply without status 200 shows the
						// error toast; a missing data reads as "".
						if (JSONUtils.getInt(response, "status", 0) == 200) {
							String headUrl = JSONUtils.getString(response, "data", "");
							user.setAvatar(headUrl);
							XTravel.displayImage(headUrl, headIv);
							XTravel.putUserData(user);
						} else {
							ToastUtil.showToast("未知的错误");
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError volleyError) {
						// On a network error only the dialog closes and a toast shows; headFile is
						// left in place.
						loadingDialog.dismiss();
						ToastUtil.showToast("网络连接错误");
					}
				}, params);
		XTravel.getRequestQueue().add(avatarRequest);
	}
	
	/**
	 * Writes the bitmap as JPEG at quality 100, overwriting filePath; returns false if the file
	 * cannot be opened or closing fails, else the result of compress.
	 */
	public static boolean saveBitmap2file(Bitmap bmp, String filePath) {  
        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;  
        int quality = 100;  
        OutputStream stream = null;  
        try {  
            stream = new FileOutputStream(filePath);  
        } catch (FileNotFoundException e) {  
            e.printStackTrace();  
            return false;
        }  
        boolean saved = bmp.compress(format, quality, stream);
        try {
            stream.close();
        } catch (IOException e) {
            return false;
        }
        return saved;
    } 
	
	/**
	 * Deletes a file, or a directory's contents recursively and then the directory; a path that
	 * does not exist is ignored.
	 */
	public void deleteFile(File file) {
		if(file.exists()) {
			if(file.isFile()) {
				file.delete();
			} else if(file.isDirectory()) {
				// Children go first because File.delete does not remove a non-empty directory.
				File files[] = file.listFiles();
				for(int i = 0; i < files.length; i++) {
					deleteFile(files[i]);
				}
			}
			file.delete();
		}
	}
}
