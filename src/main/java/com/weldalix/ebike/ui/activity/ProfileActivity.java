/*
 * Shows and edits the signed-in user's profile from values cached in mPreferences. One onClick
 * dispatches every row. The avatar row opens an image picker; the chosen image's bytes come back
 * in onActivityResult and are uploaded as a multipart part. Nickname, sex and birthday each go
 * through updateUser with a numeric flag. Preferences and labels change only in onNext, so the
 * screen shows only what the server accepted. Logout clears the stored token and restarts at
 * LoginActivity in a fresh task.
 */
package com.weldalix.ebike.ui.activity;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.weldalix.ebike.R;
import com.weldalix.ebike.http.HttpMethods;
import com.weldalix.ebike.http.subscriber.ProgressSubscriber;
import com.weldalix.ebike.http.subscriber.SubscriberOnNextListener;
import com.weldalix.ebike.ui.view.CircleImageView;
import com.weldalix.ebike.utils.DateTimeUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * The user's profile: avatar upload, nickname, sex and birthday (one user/update call each),
 * real-name entry and logout.
 */
public class ProfileActivity extends BaseActivity implements View.OnClickListener {
    /**
     * onActivityResult matches this code to recognise the image picker's answer.
     */
    private static final int REQUEST_PICK_AVATAR = 1;
    /**
     * Index 0 is sex value 1 and index 1 is value 2; both showSex and the sex dialog rely on this
     * offset of one.
     */
    private static final String[] SEX = {"男", "女"};

    private CircleImageView ivAvatar;
    private TextView tvNickname, tvSex, tvBirthday, tvPhone, tvAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        ivAvatar = findViewById(R.id.iv_avatar);
        tvNickname = findViewById(R.id.tv_nickname);
        tvSex = findViewById(R.id.tv_sex);
        tvBirthday = findViewById(R.id.tv_birthday);
        tvPhone = findViewById(R.id.tv_phone);
        tvAuth = findViewById(R.id.tv_auth);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.ll_avatar).setOnClickListener(this);
        findViewById(R.id.ll_nickname).setOnClickListener(this);
        findViewById(R.id.ll_sex).setOnClickListener(this);
        findViewById(R.id.ll_birthday).setOnClickListener(this);
        findViewById(R.id.ll_auth).setOnClickListener(this);
        findViewById(R.id.tv_logout).setOnClickListener(this);

        tvNickname.setText(mPreferences.getUserName());
        showSex();
        showBirthday();
        tvPhone.setText(mPreferences.getUserPhone());
        showAvatar(mPreferences.getUserAvatar());
    }

    @Override
    protected void onResume() {
        // The auth label is set here, not in onCreate, so it refreshes when the user comes back
        // from the real-name screen.
        super.onResume();
        // StepThirdActivity stores auth 1 when the real-name check passes.
        tvAuth.setText(mPreferences.getUserAuth() == 0 ? "未认证" : "已认证");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.ll_avatar:
                Intent pick = new Intent(Intent.ACTION_PICK);
                pick.setType("image/*");
                startActivityForResult(pick, REQUEST_PICK_AVATAR);
                break;
            case R.id.ll_nickname:
                editNickname();
                break;
            case R.id.ll_sex:
                new AlertDialog.Builder(this).setTitle("性别").setItems(SEX, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is 0 or 1, so adding 1 sends 1 or 2; choosing the second item
                        // sends 2.
                        updateUser(2, which + 1);
                    }
                }).show();
                break;
            case R.id.ll_birthday:
                Calendar c = Calendar.getInstance();
                // A stored 0 means no birthday, and the picker then opens on today's date.
                if (mPreferences.getUserBirthDay() != 0) {
                    c.setTimeInMillis(mPreferences.getUserBirthDay());
                }
                new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        Calendar day = Calendar.getInstance();
                        // clear() zeroes every field, so the stored value is midnight of the
                        // chosen day in the device's time zone instead of keeping the current time
                        // of day. The picker's month is 0-based, as Calendar expects.
                        day.clear();
                        day.set(year, month, dayOfMonth);
                        updateUser(3, day.getTimeInMillis());
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
                break;
            case R.id.ll_auth:
                // Once the user is verified the row does nothing. Otherwise StepThirdActivity
                // opens with "comeFrom" set to 1.
                if (mPreferences.getUserAuth() == 0) {
                    Intent intent = new Intent(this, StepThirdActivity.class);
                    intent.putExtra("comeFrom", 1);
                    startActivity(intent);
                }
                break;
            case R.id.tv_logout:
                logout();
                break;
        }
    }

    private void showAvatar(String url) {
        // A null or empty url leaves the current image in place. The default avatar serves as both
        // the loading placeholder and the error image.
        if (!TextUtils.isEmpty(url)) {
            Glide.with(this).load(url).apply(new RequestOptions().placeholder(R.mipmap.ic_avatar_default)
                    .error(R.mipmap.ic_avatar_default)).into(ivAvatar);
        }
    }

    private void showSex() {
        int sex = mPreferences.getUserSex();
        // Only 1 and 2 have a label; 0, which login stores when the server sends no sex, and any
        // other value show the unset text.
        tvSex.setText(sex == 1 || sex == 2 ? SEX[sex - 1] : "未设置");
    }

    private void showBirthday() {
        long birthday = mPreferences.getUserBirthDay();
        // 0 means unset, matching the 0L that login stores when the server sends no birthday.
        tvBirthday.setText(birthday == 0 ? "未设置" : DateTimeUtils.getDateTimeString(DateTimeUtils.dateFormat, birthday));
    }

    private void editNickname() {
        final EditText et = new EditText(this);
        et.setText(mPreferences.getUserName());
        new AlertDialog.Builder(this).setTitle("修改昵称").setView(et)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = et.getText().toString().trim();
                        // A blank name, including one made only of spaces, closes the dialog
                        // without sending a request.
                        if (!name.isEmpty()) {
                            updateUser(1, name);
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * flag 1 name (String), 2 sex (Integer 1 男 / 2 女), 3 birthday (Long epoch ms).
     */
    private void updateUser(final int flag, final Object value) {
        HttpMethods.getInstance().updateUser(new ProgressSubscriber<Object>(new SubscriberOnNextListener<Object>() {
            @Override
            public void onNext(Object o) {
                // The casts below hold only while callers pair each flag with the type given in
                // the method comment; a mismatched value throws ClassCastException here.
                if (flag == 1) {
                    mPreferences.setUserName((String) value);
                    tvNickname.setText((String) value);
                } else if (flag == 2) {
                    mPreferences.setUserSex((Integer) value);
                    showSex();
                } else {
                    mPreferences.setUserBirthday((Long) value);
                    showBirthday();
                }
            }

            @Override
            public void onError(Throwable e) {
                showError(e);
            }
        }, this), mPreferences.getToken(), flag, value);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All four checks must hold: the picker can come back cancelled, with no intent, or with
        // no Uri.
        if (requestCode == REQUEST_PICK_AVATAR && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            byte[] bytes;
            try {
                // The whole image is read into memory in 4096-byte chunks before the upload
                // starts.
                InputStream in = getContentResolver().openInputStream(uri);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                in.close();
                bytes = out.toByteArray();
            } catch (IOException e) {
                showToast("读取图片失败");
                return;
            }
            // A new name per upload, so a cached copy of the previous avatar is not reused.
            String name = "avatar_" + System.currentTimeMillis() + ".jpg";
            // The part goes under the form field "avatar" and is labelled image/jpeg.
            MultipartBody.Part part = MultipartBody.Part.createFormData("avatar", name,
                    RequestBody.create(MediaType.parse("image/jpeg"), bytes));
            uploadAvatar(part);
        }
    }

    private void uploadAvatar(MultipartBody.Part part) {
        HttpMethods.getInstance().updateAvatar(new ProgressSubscriber<String>(new SubscriberOnNextListener<String>() {
            @Override
            public void onNext(String url) {
                // The server's returned URL replaces the cached avatar, so later visits to this
                // screen load the new image.
                mPreferences.setUserAvatar(url);
                showAvatar(url);
            }

            @Override
            public void onError(Throwable e) {
                showError(e);
            }
        }, this), mPreferences.getToken(), part);
    }

    private void logout() {
        HttpMethods.getInstance().logout(new ProgressSubscriber<Object>(new SubscriberOnNextListener<Object>() {
            @Override
            public void onNext(Object o) {
                // The token is cleared only after the server confirms; on error the user stays
                // signed in.
                mPreferences.setToken(null);
                Intent intent = new Intent(ProfileActivity.this, LoginActivity.class);
                // NEW_TASK together with CLEAR_TASK removes every activity in the task, so
                // pressing back on the login screen cannot reach a signed-in screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }

            @Override
            public void onError(Throwable e) {
                showError(e);
            }
        }, this), mPreferences.getToken());
    }
}
