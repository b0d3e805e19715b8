/*
 * Runs the login screen: it preloads saved, encrypted credentials from a cache file, then either
 * checks the typed password against MainActivity.primaryFile or sends account and password through
 * AuthTask, and finally hands a result Intent back to MainActivity. Which path runs depends on
 * shared static state in MainActivity (deviceState.STATE_CODE, versionType, COMPARE_MODE and
 * settings). onCreate must build the views before loading any file, because the loaders write
 * straight into the EditText fields. Each file helper catches its own exceptions and reports the
 * outcome through a boolean, so callers never see a throw from file I/O.
 */
package com.privaro.android.musicplayer;

import app.media.CompletionListener;
import app.media.Controller;
import app.media.DesCrypto;
import app.media.StateListener;
import app.media.TaskListener;
import app.media.TempCheck;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class LoginActivity extends Activity {
    /**
     * Tag used for every Log call in this activity.
     */
    private  String logTag = LoginActivity.class.getSimpleName();
    /**
     * Built in onCreate with this activity. It supplies labels and messages by index and shows the
     * alert and confirm dialogs, so it must exist before setupViews calls getLabel.
     */
    private Controller strings;

    View rootView=null;
    TextView titleView=null;

    EditText accountInput=null;
    EditText passwordInput=null;
    EditText newPasswordInput=null;
    EditText confirmPasswordInput=null;
    CheckBox rememberCheckBox=null;
    Button loginButton=null;
    Button exitButton=null;

    boolean passwordVisible=false;
    ImageView visibilityToggle=null;

    /**
     * Holds the AuthTask.peekResponse() text from the latest onReady. It is a field, not a local,
     * because the nested TempCheck callback reads it later.
     */
    private String credential = null;
    /**
     * Always false when setupViews first reads it, so both new-password fields start hidden. Only
     * the checkbox listener changes it.
     */
    boolean passwordChangeEnabled=false;
    /**
     * Cache file named by licenseInfo.fileName. It holds either one encrypted line (the password
     * form) or two lines (account, then password), each ending in "\r\n".
     */
    DocumentFile dataFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(logTag,"進入onCreate()");

        String fileName= MainActivity.licenseInfo.fileName;

        // DocumentFile.fromFile wraps a plain File, so dataFile and primaryFile are both opened
        // the same way, through getUri() and the content resolver.
        dataFile = DocumentFile.fromFile(new File(getBaseContext().getCacheDir().getPath()+"/"+fileName));
        // Must come before setupViews, which reads labels from this Controller.
        strings = new Controller(LoginActivity.this);

        // requestWindowFeature has to run before setContentView, which is the last step of
        // setupViews. Calling it after content is added throws an AndroidRuntimeException.
        requestWindowFeature (Window.FEATURE_NO_TITLE);
        getWindow().getDecorView().setBackground(ResourcesCompat.getDrawable(getResources(),R.color.window_background_gold,null));

        setupViews();

        // Nothing is preloaded when the file is absent. With STATE_CODE 4 or 5 and an ADVANCED
        // version, only the single password line is read. Every other case reads the
        // account-plus-password form.
        if(dataFile.exists()) {
            try {
                if (MainActivity.deviceState.STATE_CODE==4||MainActivity.deviceState.STATE_CODE==5) {
                    if(MainActivity.deviceState.versionType== MainActivity.VersionType.ADVANCED){
                        loadPasswordFile();
                    }else{
                        loadCredentialFile();
                    }
                }else{
                    loadCredentialFile();
                }
            } catch (Exception e) {
                // The loaders already catch their own errors, so this catch only sees throws from
                // the state checks. Either way the inputs stay empty and the screen remains
                // usable.
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads all of primaryFile, encrypts the typed password with the same keyA and keyB, and
     * compares the bytes. It returns false for an empty file or on any exception.
     */
    private boolean verifyPasswordFile(String inputPassword){

        boolean result=false;
        try {
            // An empty file returns false before anything is allocated. The length is cast to int
            // to size the buffer.
            long fileSize=MainActivity.primaryFile.length();
            if(fileSize==0) {
                return false;
            }
            byte[] buffer = new byte[(int)fileSize];
            InputStream inputStream = getContentResolver().openInputStream(MainActivity.primaryFile.getUri());

            inputStream.read(buffer,0, (int) fileSize);

            inputStream.close();

            // b is the encrypted text as bytes in the platform default charset. This is the same
            // form writeMainPasswordFile stores ahead of its "\r\n".
            byte[] b=DesCrypto.encrypt(inputPassword, MainActivity.keyA,MainActivity.keyB).getBytes();

            // result starts true and is cleared at the first mismatch. The loop stops two bytes
            // short of the end to skip the stored CR LF. For example, a 26-byte file holding 24
            // encrypted characters plus CR LF compares indices 0 to 23. If b is shorter than that,
            // b[i] throws ArrayIndexOutOfBoundsException, and the generic catch below turns it
            // into false.
            result=true;
            // 檔案結尾的 \r\n 不比對
            for(int i=0;i<(int)fileSize-2;i++){
                if(b[i]!=buffer[i]){
                    result=false;
                    break;
                }
            }
            return result;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Reads only the first line of dataFile, decrypts it and puts it into passwordInput. The
     * account field is left as it is.
     */
    private boolean loadPasswordFile(){

        try {
            InputStream inputStream = getContentResolver().openInputStream(dataFile.getUri());
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            String line = null;
            // readLine runs only when ready() reports data. Otherwise line stays null when it
            // reaches decrypt.
            if(bufferedReader.ready()) {
                line = bufferedReader.readLine();
            }

            line = DesCrypto.decrypt(line, MainActivity.keyA, MainActivity.keyB);
            passwordInput.setText(line);

            inputStream.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads the first two lines of dataFile, decrypts them, and fills the account and password
     * fields in that order. This order must match writeCredentialFile.
     */
    private boolean loadCredentialFile(){

        try {
            InputStream inputStream = getContentResolver().openInputStream(dataFile.getUri());
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            String line1 = null;
            String line2 = null;
            //開始讀檔案
            int i=0;

            // i picks which variable each line goes into: the first readLine fills line1 and the
            // second fills line2. For the two-line file written by writeCredentialFile, ready()
            // turns false after the second read and the loop ends.
            while (bufferedReader.ready()) {
                if (i==0) {
                    line1 = bufferedReader.readLine();
                }
                if (i==1) {
                    line2 = bufferedReader.readLine();
                }
                i++;
            }

            // Line one is the account and line two is the password, matching the write order in
            // writeCredentialFile.
            line1 = DesCrypto.decrypt(line1, MainActivity.keyA, MainActivity.keyB);
            accountInput.setText(line1);

            line2 = DesCrypto.decrypt(line2, MainActivity.keyA, MainActivity.keyB);
            passwordInput.setText(line2);

            inputStream.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Writes the encrypted password as a single line into dataFile. This is the one-line form
     * loadPasswordFile reads back on the next onCreate.
     */
    private boolean writePasswordFile(String newPassword){

        try {
            String line = DesCrypto.encrypt(newPassword, MainActivity.keyA, MainActivity.keyB);
            // The "\r\n" ends the line for readLine, which strips it before decrypting.
            byte[] b = (line + "\r\n").getBytes();
            long size = b.length;

            //開始寫密碼
            OutputStream outputStream = getContentResolver().openOutputStream(dataFile.getUri());

            outputStream.write(b, 0, (int)size);
            outputStream.flush();
            outputStream.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Writes two encrypted lines, account first and password second, into dataFile. Swapping them
     * would fill the wrong inputs in loadCredentialFile.
     */
    private boolean writeCredentialFile(String account, String password){
        try {
            OutputStream outputStream = getContentResolver().openOutputStream(dataFile.getUri());

            String line=DesCrypto.encrypt(account, MainActivity.keyA,MainActivity.keyB);
            byte[] b = (line+"\r\n").getBytes();
            outputStream.write(b,0, b.length);

            line = DesCrypto.encrypt(password, MainActivity.keyA,MainActivity.keyB);
            b = (line+"\r\n").getBytes();
            outputStream.write(b,0, b.length);

            outputStream.flush();
            outputStream.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Same one-line format as writePasswordFile, but the target is primaryFile, the file
     * verifyPasswordFile compares against. After this succeeds, the new password is the one that
     * later logins must match.
     */
    private boolean writeMainPasswordFile(String newPassword){

        try {
            String line = DesCrypto.encrypt(newPassword, MainActivity.keyA, MainActivity.keyB);
            byte[] b = (line + "\r\n").getBytes();
            long size = b.length;

            //開始寫密碼
            OutputStream outputStream = getContentResolver().openOutputStream(MainActivity.primaryFile.getUri());

            // These bytes are the encrypted text plus CR LF, which is why verifyPasswordFile
            // ignores the last two bytes of the file.
            outputStream.write(b, 0, (int)size);
            outputStream.flush();
            outputStream.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Inflates the layout, binds every view field, sets labels from Controller indices, applies
     * the visibility rules for the current state, and attaches listeners. It ends with
     * setContentView. The field assignments here must happen before onCreate runs the file
     * loaders.
     */
    private void setupViews() {
        // Asks for the soft keyboard to be shown when the window opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        rootView=getLayoutInflater().inflate(R.layout.login_layout,null);
        titleView=rootView.findViewById(R.id.login_title);
        accountInput=rootView.findViewById(R.id.login_account);
        passwordInput=rootView.findViewById(R.id.login_password);
        rememberCheckBox=rootView.findViewById(R.id.remember_password);
        newPasswordInput=rootView.findViewById(R.id.new_password);
        confirmPasswordInput=rootView.findViewById(R.id.confirm_password);

        loginButton=rootView.findViewById(R.id.login_button);
        exitButton=rootView.findViewById(R.id.exit_button);

        // Hints and button texts come from Controller label indices, not from layout strings.
        accountInput.setHint(strings.getLabel(7));
        passwordInput.setHint(strings.getLabel(2));

        rememberCheckBox.setText(strings.getLabel(5));
        loginButton.setText(strings.getLabel(0));

        exitButton.setText(strings.getLabel(1));
        // The title is hidden here, even though its text is still set near the end of this method.
        titleView.setVisibility(View.GONE);

        // 眼睛圖標
        visibilityToggle =rootView.findViewById(R.id.visibility_toggle_btn);
        // The drawable is looked up by name at runtime. getIdentifier returns 0 when no such
        // resource exists.
        int visibilityOffResId1 = getResources().getIdentifier("visibility_off", "drawable", getPackageName());
        visibilityToggle.setImageResource(visibilityOffResId1);
        visibilityToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each tap flips the flag. HideReturnsTransformationMethod shows the password as
                // plain text, and PasswordTransformationMethod masks it again. The icon is swapped
                // to match.
                passwordVisible = !passwordVisible;
                int resId;

                if (passwordVisible) {
                    passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    resId = getResources().getIdentifier("visibility", "drawable", getPackageName());
                } else {
                    passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    resId = getResources().getIdentifier("visibility_off", "drawable", getPackageName());
                }

                visibilityToggle.setImageResource(resId);
            }
        });

        // passwordChangeEnabled is still false at this point, so this always takes the hiding
        // branch.
        if(passwordChangeEnabled){
            newPasswordInput.setVisibility(View.VISIBLE);
            confirmPasswordInput.setVisibility(View.VISIBLE);
        }else {
            newPasswordInput.setVisibility(View.GONE);
            confirmPasswordInput.setVisibility(View.GONE);
        }

        // The checkbox stays visible only when STATE_CODE is 4 or 5, COMPARE_MODE is off,
        // changePasswordAllowed is true and rootUri is set. For example, ADVANCED with
        // COMPARE_MODE off hides the account field and clears changePasswordAllowed, so the check
        // below then hides the checkbox too.
        if (MainActivity.deviceState.STATE_CODE==4 || MainActivity.deviceState.STATE_CODE==5) {
            if (!MainActivity.deviceState.COMPARE_MODE) {
                if (MainActivity.deviceState.versionType== MainActivity.VersionType.ADVANCED) {
                    accountInput.setVisibility(View.GONE);
                    // This writes to shared settings, so the cleared flag also applies to the
                    // login handler and to any later reader.
                    MainActivity.settings.changePasswordAllowed = false;
                }

            } else {
                rememberCheckBox.setVisibility(View.GONE);

            }
            if (!MainActivity.settings.changePasswordAllowed|| MainActivity.rootUri==null) {
                rememberCheckBox.setVisibility(View.GONE);
            }
        }else{
            rememberCheckBox.setVisibility(View.GONE);
        }

        // The checkbox acts as the change-password switch. Checking it reveals the two
        // new-password fields, and the state 4/5 login branch reads isChecked() to decide whether
        // to write a new password.
        rememberCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(rememberCheckBox.isChecked()){
                    passwordChangeEnabled=true;
                    newPasswordInput.setVisibility(View.VISIBLE);
                    confirmPasswordInput.setVisibility(View.VISIBLE);

                }else{
                    passwordChangeEnabled=false;
                    newPasswordInput.setVisibility(View.GONE);
                    confirmPasswordInput.setVisibility(View.GONE);
                }

            }
        });

        // Dispatches on STATE_CODE. Codes not listed here make the click do nothing.
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                switch (MainActivity.deviceState.STATE_CODE) {

                    case 6:
                    case 7:
                        // Both fields must be non-empty, otherwise alert 31 is shown and no
                        // request is sent.
                        if (!accountInput.getText().toString().equals("") && !passwordInput.getText().toString().equals("")){

                            String account = accountInput.getText().toString();
                            String password = passwordInput.getText().toString();

                            String authURL = getString(R.string.login);
                            // In these callbacks, onReady shows the response text and keeps the
                            // user on this screen. onFailed with a live connection is the path
                            // that saves credentials and returns RESULT_OK.
                            new AuthTask(authURL, account, password, getBaseContext(), false, new StateListener() {
                                @Override
                                public void onReady() {
                                    credential = AuthTask.peekResponse();
                                    // TempCheck runs only when it is enabled and the response was
                                    // null. Its onFailed adds "all" to allowedCustomerId and
                                    // finishes with RESULT_OK, while its onReady only shows the
                                    // alert.
                                    if (MainActivity.settings.tempCheckEnabled && credential == null) {
                                        new TempCheck(getString(R.string.check), getBaseContext(), new StateListener() {
                                            @Override
                                            public void onReady() {
                                                strings.showAlertText(32, credential);
                                            }

                                            @Override
                                            public void onFailed() {
                                                MainActivity.allowedCustomerId.add("all");
                                                Intent intent = new Intent(getBaseContext(), MainActivity.class);
                                                LoginActivity.this.setResult(Activity.RESULT_OK, intent);
                                                LoginActivity.this.finish();
                                            }
                                        });
                                    }else {
                                        strings.showAlertText(32, credential);
                                    }
                                    // The password is cleared right after TempCheck starts, before
                                    // either of its callbacks runs.
                                    passwordInput.setText("");
                                }

                                @Override
                                public void onFailed() {
                                    // Connected means the saving-and-finishing path. Not connected
                                    // shows the response text as alert 32.
                                    if (AuthTask.isConnected()) {
                                        if(MainActivity.deviceState.show_standard){
                                            // pendingTitle is taken from the account field only
                                            // when show_standard is set, before the result is
                                            // sent.
                                            MainActivity.pendingTitle= accountInput.getText().toString();
                                        }

                                        try {
                                            // The boolean result is ignored, so a failed save
                                            // still completes the login.
                                            writeCredentialFile(account, password);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        Toast.makeText(getBaseContext(), strings.getMessage(33), Toast.LENGTH_LONG).show();
                                        Intent intent = new Intent(getBaseContext(), MainActivity.class);
                                        LoginActivity.this.setResult(Activity.RESULT_OK, intent);
                                        LoginActivity.this.finish();
                                    } else {
                                        strings.showAlertText(32, AuthTask.peekResponse());
                                    }
                                    // Runs on both outcomes, including after finish() has been
                                    // requested.
                                    passwordInput.setText("");
                                }
                            });

                        }else{
                            strings.showAlert(31, 31);
                        }
                        break;

                    case 4:
                    case 5:
                        // The local password check runs only when MODE_LOGIN_CLOUD is set and
                        // COMPARE_MODE is off. Otherwise states 4 and 5 use the
                        // account-and-password request against login_admin.
                        if (MainActivity.deviceState.MODE_LOGIN_CLOUD && !MainActivity.deviceState.COMPARE_MODE) {

                            // Without primaryFile there is nothing to compare against. The
                            // activity returns RESULT_CANCELED with message 41 as ERROR and
                            // returns before touching any input.
                            if (MainActivity.primaryFile == null) {
                                Log.i(logTag, strings.getMessage(41));
                                Intent intent = new Intent(getBaseContext(), MainActivity.class);
                                intent.putExtra("ERROR", strings.getMessage(41));
                                LoginActivity.this.setResult(Activity.RESULT_CANCELED, intent);
                                LoginActivity.this.finish();
                                return;
                            }

                            // The typed value is captured before verification because
                            // passwordInput is cleared once this branch ends.
                            String currentInputPassword = passwordInput.getText().toString();
                            if (verifyPasswordFile(passwordInput.getText().toString()) ) {
                                Log.i(logTag, "密碼檢查 OK");

                                try {
                                    // After a successful check, the typed password is always saved
                                    // to dataFile, whether or not the checkbox is ticked. onCreate
                                    // then preloads it through loadPasswordFile on the ADVANCED
                                    // path.
                                    writePasswordFile(currentInputPassword);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // A password change is attempted only when it is allowed and the
                                // checkbox is ticked. Otherwise the activity finishes with
                                // RESULT_OK straight away.
                                if(MainActivity.settings.changePasswordAllowed && rememberCheckBox.isChecked()){
                                    Log.i(logTag,"進入修改密碼....");

                                    String newPassword = newPasswordInput.getText().toString();
                                    String newConfirmPassword = confirmPasswordInput.getText().toString();

                                    // An empty new password shows alert 15 and keeps the screen
                                    // open.
                                    if(newPassword.equals("")){
                                        Log.i(logTag, strings.getMessage(15));
                                        strings.showAlert(2, 15);
                                    } else if(newPassword.equals(newConfirmPassword)){

                                        try {
                                            // The confirm field is written, which at this point
                                            // equals the new password. On success the activity
                                            // finishes only after the dialog's completion
                                            // callback. On a false return it shows alert 10.
                                            if(writeMainPasswordFile(confirmPasswordInput.getText().toString())){
                                                Log.i(logTag, strings.getMessage(11));
                                                strings.showAlertWithCallback(9, 11, new CompletionListener() {
                                                    @Override
                                                    public void onComplete() {
                                                        Intent intent = new Intent(getBaseContext(), MainActivity.class);
                                                        LoginActivity.this.setResult(Activity.RESULT_OK, intent);
                                                        LoginActivity.this.finish();
                                                    }
                                                });
                                            }else{
                                                Log.i(logTag,strings.getMessage(10));
                                                strings.showAlert(2, 10);
                                            }
                                        }catch (Exception ex){
                                            passwordInput.setText("");
                                            newPasswordInput.setText("");
                                            confirmPasswordInput.setText("");
                                            strings.showAlertText(2,ex.toString());
                                        }
                                    }else{
                                        // The new and confirm values differ, so all three fields
                                        // are cleared and alert 8 is shown.
                                        passwordInput.setText("");
                                        newPasswordInput.setText("");
                                        confirmPasswordInput.setText("");

                                        Log.i(logTag, strings.getMessage(8));
                                        strings.showAlert(2, 8);
                                    }

                                }else{
                                    Log.i(logTag, "回傳成功給MainActivity");
                                    Intent intent = new Intent(getBaseContext(), MainActivity.class);
                                    LoginActivity.this.setResult(Activity.RESULT_OK, intent);
                                    LoginActivity.this.finish();
                                }
                            }else{
                                // The password did not match primaryFile, so alert 1 is shown.
                                strings.showAlert(2, 1);
                            }
                            // Runs after every outcome of the local check, including after
                            // finish() has been requested.
                            passwordInput.setText("");

                        } else if (!accountInput.getText().toString().equals("") && !passwordInput.getText().toString().equals("")) {

                            // 登入
                            String account = accountInput.getText().toString();
                            String password = passwordInput.getText().toString();
                            // This branch uses the login_admin endpoint and passes true as the
                            // fifth AuthTask argument, unlike the other two request branches.
                            String authURL = getString(R.string.login_admin);

                            new AuthTask(authURL, account, password, getBaseContext(), true, new StateListener() {
                                @Override
                                public void onReady() {

                                    credential = AuthTask.peekResponse();
                                    // Unlike the 6/7 path, TempCheck runs whenever it is enabled,
                                    // even when the response is non-null. Its onFailed adds "all"
                                    // to flagAllowDIR rather than allowedCustomerId.
                                    if (MainActivity.settings.tempCheckEnabled) {
                                        new TempCheck(getString(R.string.check), getBaseContext(), new StateListener() {
                                            @Override
                                            public void onReady() {
                                                strings.showAlertText(32, credential);
                                            }

                                            @Override
                                            public void onFailed() {
                                                if(MainActivity.deviceState.show_standard){
                                                    MainActivity.pendingTitle= accountInput.getText().toString();
                                                }
                                                MainActivity.flagAllowDIR.add("all");
                                                Intent intent = new Intent(getBaseContext(), MainActivity.class);
                                                LoginActivity.this.setResult(Activity.RESULT_OK, intent);
                                                LoginActivity.this.finish();
                                            }
                                        });
                                    }else {
                                        strings.showAlertText(32, credential);
                                    }
                                    // Cleared right after TempCheck starts, before its callbacks
                                    // run.
                                    passwordInput.setText("");

                                }

                                @Override
                                public void onFailed() {
                                    if (AuthTask.isConnected()) {
                                        try {
                                            // Saved in the two-line form, so the next onCreate
                                            // preloads both account and password.
                                            writeCredentialFile(account, password);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        Toast.makeText(getBaseContext(), strings.getMessage(33), Toast.LENGTH_LONG).show();

                                        // Unlike the 6/7 path, pendingTitle is set here after the
                                        // toast and just before the result is sent.
                                        if(MainActivity.deviceState.show_standard){
                                            MainActivity.pendingTitle= accountInput.getText().toString();
                                        }

                                        Intent intent = new Intent(getBaseContext(), MainActivity.class);
                                        LoginActivity.this.setResult(Activity.RESULT_OK, intent);
                                        LoginActivity.this.finish();
                                    } else {
                                        strings.showAlertText(32, AuthTask.peekResponse());
                                    }
                                    passwordInput.setText("");
                                }
                            });
                        } else {
                            strings.showAlert(31, 31);
                        }

                        break;

                    // States 12 and 8 use the login_on endpoint. Here onFailed saves and finishes
                    // with RESULT_OK without checking isConnected, and no TempCheck is run.
                    case 12:
                    case 8:
                        if (!accountInput.getText().toString().equals("") && !passwordInput.getText().toString().equals("")){

                            String account = accountInput.getText().toString();
                            String password = passwordInput.getText().toString();

                            String authURL = getString(R.string.login_on);
                            new AuthTask(authURL, account, password, getBaseContext(), false, new StateListener() {
                                @Override
                                public void onReady() {
                                    credential = AuthTask.peekResponse();


                                    strings.showAlertText(32, credential);
                                    passwordInput.setText("");

                                }

                                @Override
                                public void onFailed() {
                                    if (MainActivity.deviceState.show_standard) {
                                        MainActivity.pendingTitle= accountInput.getText().toString();
                                    }

                                    try {
                                        writeCredentialFile(account, password);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    Intent intent = new Intent(getBaseContext(), MainActivity.class);
                                    LoginActivity.this.setResult(Activity.RESULT_OK, intent);
                                    LoginActivity.this.finish();

                                    // finish() does not end this method, so the clear still runs
                                    // on an activity that is closing.
                                    passwordInput.setText("");
                                }
                            });
                        }else{
                            strings.showAlert(31, 31);
                        }
                        break;


                }
            }
        });

        // Exit asks for confirmation with Controller texts 14 and 13. Declining does nothing, and
        // confirming returns RESULT_CANCELED with ERROR set to "EXIT".
        exitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                strings.showConfirm(14, 13, new TaskListener() {
                    @Override
                    public void onFailure() {
                    }

                    @Override
                    public void onSuccess() {
                        Intent intent = new Intent(getBaseContext(), MainActivity.class);
                        intent.putExtra("ERROR", "EXIT");
                        LoginActivity.this.setResult(Activity.RESULT_CANCELED, intent);
                        LoginActivity.this.finish();
                    }
                });
            }
        });

        // Text is set even though the title view was hidden earlier in this method.
        titleView.setText(MainActivity.licenseInfo.fileName);

        // Called last so every view is configured before it is shown. This also keeps it after
        // requestWindowFeature in onCreate.
        setContentView(rootView);
    }

    /**
     * Back sends the same RESULT_CANCELED and "EXIT" result as a confirmed exit, but without the
     * dialog. Every key returns false and super.onKeyDown is never called.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)//監控/攔截返回鍵-----------------------
    {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d(logTag, "監控返回鍵");
            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
            intent.putExtra("ERROR", "EXIT");
            LoginActivity.this.setResult(Activity.RESULT_CANCELED, intent);
            LoginActivity.this.finish();
        }else if (keyCode == KeyEvent.KEYCODE_MENU ) {
            // The menu key is only logged. No action is taken.
            Log.d(logTag, "監控菜單鍵");

        }
        return false;
    }

}
