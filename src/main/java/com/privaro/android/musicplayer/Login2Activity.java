/*
 * Login screen that first runs an AuthTask whose reply supplies publicKey and sessionId. Only that
 * request's success builds the views, and then the user signs in either with a typed account and
 * password or with a Google account. onCreate starts the first request, and its success fills
 * publicKey, sessionId and cacheFile before calling initViews, so every later handler assumes
 * these are set. A successful typed login writes the pair, encrypted, to cacheFile, and initViews
 * reads it back to prefill the fields next time. Every exit sets a result Intent for MainActivity:
 * RESULT_OK with a "URL" extra, or RESULT_CANCELED with an "ERROR" extra.
 */
package com.privaro.android.musicplayer;

import app.media.Controller;
import app.media.DesCrypto;
import app.media.TaskListener;
import app.media.TextCallback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.documentfile.provider.DocumentFile;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class Login2Activity extends Activity
{

	Context appContext;
	Controller localizer;
	/**
	 * Bytes of the first ';'-separated field of the onCreate reply, with newlines removed, or null
	 * after that request fails; passed unchanged to both login AuthTasks.
	 */
	byte[] publicKey;
	/**
	 * Second field of the same reply, sent with each login request.
	 */
	String sessionId;
	private String logTag = "Login2Activity";
	View rootView = null;
// View Components
    EditText accountInput=null, passwordInput=null;
    TextView statusText=null;
    Button loginButton=null, cancelButton=null;
    /**
     * Current shown/hidden state of the password; only the toggle click flips it, while the focus
     * listener just reapplies it.
     */
    boolean passwordVisible=false;
    ImageButton toggleButton=null;
    ImageView accountIcon=null, keyIcon=null;

    /**
     * Set in onCreate before initViews: a file in the app cache dir named by
     * MainActivity.licenseInfo.fileName, or "nousb" when there is no license file name.
     */
    DocumentFile cacheFile;	// 快取檔

	/**
	 * Fills the two inputs from cacheFile, whose first line is the encrypted account and second
	 * the encrypted password, as writeCredentials lays them out; readLine drops the "\r\n"
	 * endings. Any exception is printed and gives false, and the caller ignores the result, so a
	 * missing or unreadable file only means no prefill.
	 */
	private boolean readCredentials() {
		try {
			InputStream is = getContentResolver().openInputStream(cacheFile.getUri());

			// 建立BufferedReader物件讀取資料
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String account=null;
			String password=null;
			String temp;
			int cnt = 0;

			while (br.ready()) {
				// 讀取每一行的資料
				if (cnt==0) account = br.readLine();
				if (cnt==1) password = br.readLine();
				cnt ++;
			}

			// Uses the same MainActivity.keyA/keyB pair as writeCredentials, so the two methods
			// must change together.
			temp = DesCrypto.decrypt(account,MainActivity.keyA,MainActivity.keyB);
			accountInput.setText(temp);
			temp = DesCrypto.decrypt(password,MainActivity.keyA,MainActivity.keyB);
			passwordInput.setText(temp);

			// 關閉檔案
			is.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Writes username then password to cacheFile, each encrypted and ended with "\r\n", in the
	 * two-line layout readCredentials expects. Called only after a successful typed login; it
	 * returns false on any exception, which the caller ignores, so a failed write only loses the
	 * prefill.
	 */
	private boolean writeCredentials(String username,String password) {
		try {
			OutputStream os = getContentResolver().openOutputStream(cacheFile.getUri());

			String temp = DesCrypto.encrypt(username,MainActivity.keyA,MainActivity.keyB)+"\r\n";
			// getBytes uses the platform default charset, and the InputStreamReader in
			// readCredentials decodes with the same default.
			byte[] byteArray = temp.getBytes();
			os.write(byteArray,0,byteArray.length);
			temp = DesCrypto.encrypt(password,MainActivity.keyA,MainActivity.keyB)+"\r\n";
			byteArray = temp.getBytes();
			os.write(byteArray,0,byteArray.length);

			os.flush();

			// 關閉檔案
			os.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	// 初始化畫面
	private void initViews() {
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE); // 顯示輸入法
		// Inflated without a parent, and set as content only after all listeners below are
		// attached.
		rootView = getLayoutInflater().inflate(R.layout.activity_login2,null);
		signInButton = rootView.findViewById(R.id.sign_in_button);
		accountInput = rootView.findViewById(R.id.adminInput);
		passwordInput = rootView.findViewById(R.id.key);
		statusText = rootView.findViewById(R.id.status);
		loginButton = rootView.findViewById(R.id.login);
		cancelButton = rootView.findViewById(R.id.cancel);
        // Hints and button labels come from localizer by index, so the text follows localizer's
        // language.
        accountInput.setHint(localizer.getLabel(7));
        passwordInput.setHint(localizer.getLabel(2));
		loginButton.setText(localizer.getLabel(0));
		cancelButton.setText(localizer.getLabel(1));
        toggleButton = rootView.findViewById(R.id.show);
        accountIcon = rootView.findViewById(R.id.account);
        keyIcon = rootView.findViewById(R.id.key_icon);
        int res = getResources().getIdentifier("visibility_off","drawable",getPackageName());	// 替換toggleButton圖示
		toggleButton.setImageResource(res);
		// On any focus change this only reapplies the current passwordVisible state to the field
		// and the icon; it does not flip it.
		toggleButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				int res = 0;
				if (passwordVisible) {
					passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());  // 使editText对象显示真实内容
					res = getResources().getIdentifier("btn_showpassword","drawable",getPackageName());
				}
				else {
					passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());    //  使editText对象的内容变为密文
					res = getResources().getIdentifier("btn_hidepassword","drawable",getPackageName());
				}
				toggleButton.setImageResource(res);
			}
		});

		// 替換圖示
		res = getResources().getIdentifier("account","drawable",getPackageName());
		accountIcon.setImageResource(res);
		res = getResources().getIdentifier("key","drawable",getPackageName());
		keyIcon.setImageResource(res);

		// 監控toggleButton事件
		toggleButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {				
				int res = 0;
				passwordVisible = !passwordVisible; // 开关状态切换
				if (passwordVisible) {
					passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());  // 使editText对象显示真实内容
					res = getResources().getIdentifier("btn_showpassword","drawable",getPackageName());
				}
				else {
					passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());    //  使editText对象的内容变为密文
					res = getResources().getIdentifier("btn_hidepassword","drawable",getPackageName());
				}
				toggleButton.setImageResource(res);
			}
		});
		// 監控loginButton事件
		loginButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				statusText.setText("");
				// If either field is empty, localizer message 31 is shown and nothing is sent.
				if (accountInput.getText().toString().equals("") || passwordInput.getText().toString().equals("")) {
                    localizer.showMessage(31,31);
				}
				else {
					String url;
					url = getString(R.string.mcmServer);
                    String notifyType = "Account";
                    String account = accountInput.getText().toString();
                    String password = passwordInput.getText().toString();
                    // Sends type "Account" with the typed pair plus publicKey and sessionId from
                    // onCreate; the callback decides whether the activity closes.
                    new AuthTask(url, localizer.getLanguage(),MainActivity.AppUid,MainActivity.deviceName,notifyType,account,password,publicKey,sessionId,getBaseContext(),new TextCallback() {
                        @Override
                        public void onError(String message) {
                            // The error text is expected to have at least two lines; only the
                            // second is shown and logged, and the screen stays open for another
                            // try.
                            String[] s = message.split("\n");
                            Log.d(logTag,s[1]);
							statusText.setText(s[1]);
                        }
						@Override
                        public void onSuccess(String result) {
							// With show_standard on, the typed account becomes
							// MainActivity.pendingTitle.
							if (MainActivity.deviceState.show_standard) {
								MainActivity.pendingTitle = accountInput.getText().toString();
							}
							try {
                            	// Saves the pair so the next initViews can prefill it; the login
                            	// succeeds whatever the write returns.
                            	writeCredentials(account,password);
							} catch (Exception e) {
								e.printStackTrace();
							}							
							Intent intent = new Intent(getBaseContext(),MainActivity.class);
							// The success text goes back to MainActivity as the "URL" extra with
							// RESULT_OK.
							intent.putExtra("URL",result);
							setResult(RESULT_OK,intent);
							finish();                                
                        }
                    });
				}
			}
		});
		// 監控cancelButton事件
		cancelButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				// Asks for confirmation first. Declining does nothing and keeps the screen;
				// confirming returns RESULT_CANCELED with ERROR=EXIT, as the back key does.
				localizer.showConfirm(14,13, new TaskListener() {
					@Override
					public void onFailure() {
					}
					@Override
					public void onSuccess() {
						Intent intent = new Intent(getBaseContext(),MainActivity.class);
						intent.putExtra("ERROR","EXIT");
						setResult(RESULT_CANCELED,intent);
						finish();						
					}
				});
			}
		});
		// Content is set only now, after onCreate's first request succeeded, so until then the
		// window shows just its background.
		setContentView(rootView);

		// Google sign-in is wired only when MainActivity.settings.useGoogleSignIn is on; otherwise
		// the button is made invisible but still keeps its space in the layout.
		if (MainActivity.settings.useGoogleSignIn) {	// 使用google sign in
			GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
											.requestEmail()
											.build();

			// Build a GoogleSignInClient with the options specified by gso.
			signInClient = GoogleSignIn.getClient(this, gso);
			GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
			// Set the dimensions of the sign-in button.
			signInButton.setSize(SignInButton.SIZE_WIDE);
			signInButton.setColorScheme(SignInButton.COLOR_DARK);
			// An account already known to GoogleSignIn triggers silentSignIn at once, which resets
			// the button to message 77 and signingIn to false.
			if (account!=null) silentSignIn();
			signInButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (view.getId() == R.id.sign_in_button) {
						// signingIn is true after handleSignInResult got an account. A click then
						// runs silentSignIn and shows message 76; otherwise it opens the sign-in
						// screen.
						if (signingIn) {
							silentSignIn();
							Toast.makeText(appContext,localizer.getMessage(76),Toast.LENGTH_SHORT).show();
						}
						else {
							launchSignIn();
						}
					}
				}
			});
		}
		else {
    		signInButton.setVisibility(View.INVISIBLE);
		}
		// Prefill runs last, after the inputs exist; a missing file is skipped.
		if (cacheFile!=null) {	// 讀取快取檔
			if (cacheFile.exists()) {
				try {
					readCredentials();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	GoogleSignInClient signInClient;
	SignInButton signInButton;
	/**
	 * Set true by handleSignInResult when it gets an account, and false again when silentSignIn's
	 * task completes; it decides what a click on the sign-in button does.
	 */
	boolean signingIn = false;

	/**
	 * Called from onActivityResult with an already completed task; getResult throws ApiException
	 * for a failed sign-in, which lands in the catch below.
	 */
	private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
		try {
			final GoogleSignInAccount account = completedTask.getResult(ApiException.class);
			final String username = account.f();
			final String account_id = account.c();
			final String account_name = account.b();
			// Message 76 on the button goes with the signingIn state that the click handler
			// checks.
			setButtonText(signInButton,localizer.getMessage(76));

			signingIn = true;
			String strX = "Google登入帳號("+account_id+")";
			Log.d(logTag,strX);
			strX = "Google登入ID("+username+")";
			Log.d(logTag,strX);
			strX = "Google登入Name("+account_name+")";
			Log.d(logTag,strX);
			// Signed in successfully, show authenticated UI.
			String url = getString(R.string.mcmServer);
           	// Sends type "Google" with the two account values in place of account and password;
           	// unlike the typed login, nothing is written to cacheFile.
           	new AuthTask(url, localizer.getLanguage(),MainActivity.AppUid,MainActivity.deviceName,"Google",username,account_id,publicKey,sessionId,getBaseContext(),new TextCallback() {
               @Override
               public void onError(String message) {
                	String[] s = message.split("\n");
                    statusText.setText(s[1]);
                    Log.d(logTag,s[1]);
					// A rejected Google login calls silentSignIn, which resets the button and
					// signingIn so that the next click starts a fresh sign-in.
					silentSignIn();
               }
				@Override
               public void onSuccess(String result) {
					if (MainActivity.deviceState.show_standard) {
						// pendingTitle gets account_id here, where the typed login uses the
						// entered account.
						MainActivity.pendingTitle = account_id;
					}
					Intent intent = new Intent(getBaseContext(),MainActivity.class);
					intent.putExtra("URL",result);
					setResult(RESULT_OK,intent);
					finish();	     
               }
			});
		} catch (ApiException e) {
			// The ApiException status code indicates the detailed failure reason.
			// Please refer to the GoogleSignInStatusCodes class reference for more information.
			switch (e.getStatusCode()) {
				case 12500:	// SIGN_IN_FAILED
					errorMessage = localizer.getMessage(80);
					break;
				case 12501:	// SIGN_IN_CANCELLED	
					errorMessage = localizer.getMessage(78);
					break;
				case 12502:	// SIGN_IN_CURRENTLY_IN_PROGRESS	
					errorMessage = localizer.getMessage(79);
					break;
				case 10:	// DEVELOPER_ERROR	
					errorMessage = localizer.getMessage(81);
					break;
				default:
					// Any other status code shows the exception's own message.
					errorMessage = e.getMessage();
			}
			Log.d(logTag,"signInResult:failed code="+e.getStatusCode()+"("+errorMessage+")");
			Handler handler = new Handler(Looper.getMainLooper());
			// The text is shown through showErrorRunnable on the main looper after 100 ms rather
			// than set directly here.
			handler.postDelayed(showErrorRunnable, 100);
		}
	}

	/**
	 * Reads the shared errorMessage field when it runs, so it shows whatever handleSignInResult
	 * stored last.
	 */
	private final Runnable showErrorRunnable = new Runnable() {
		@Override
		public void run() {
			statusText.setText(errorMessage);
        }
    };

	/**
	 * Written only in the catch of handleSignInResult and read only by showErrorRunnable.
	 */
	String errorMessage;
	private void signOutAndRevoke() {
		signInClient.q()
				.addOnCompleteListener(this, new OnCompleteListener() {
					@Override
					public void onComplete(Task task) {
						Log.d(logTag,"signOut() and revokeAccess()");
					}
				});
	}
	/**
	 * Request code 1 must match the check in onActivityResult; the result arrives there, not here.
	 */
	private void launchSignIn() {
		statusText.setText("");
		Intent signInIntent = signInClient.getSignInIntent();
		startActivityForResult(signInIntent,1);
	}
	/**
	 * When the task from signInClient completes, whatever its outcome, this calls
	 * signOutAndRevoke, sets the button to message 77 and clears signingIn.
	 */
	private void silentSignIn() {
		signInClient.r().
				addOnCompleteListener(this, new OnCompleteListener() {
					@Override
					public void onComplete(Task task) {	
						signOutAndRevoke();
						setButtonText(signInButton,localizer.getMessage(77));
						signingIn = false;
					}
				});
	}
	/**
	 * Changes the text of the first TextView child of the button and stops there; a button with no
	 * TextView child is left unchanged.
	 */
	protected void setButtonText(SignInButton signInButton, String buttonText) {
		for (int i=0;i<signInButton.getChildCount();i++) {
			View v=signInButton.getChildAt(i);
			if (v instanceof TextView) {
				TextView tv = (TextView) v;
				tv.setText(buttonText);
				return;
			}
		}
	}
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data) {
		// Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
		if (requestCode==1) {
			// The Task returned from this call is always completed, no need to attach a listener.
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			handleSignInResult(task);
		}
		// Every result, including request code 1, is also passed to super.
		super.onActivityResult(requestCode,resultCode,data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		Log.d(logTag,"進入onCreate()");

		// localizer must exist before the request below, since initViews reads its labels from it.
		localizer = new Controller(this);
        appContext = getBaseContext();
		// requestWindowFeature must come before content is set, which holds because setContentView
		// happens later, in initViews.
		requestWindowFeature(Window.FEATURE_NO_TITLE);	// 隱藏工具列
		// The background is chosen once here: bg1 in landscape, bg4 otherwise.
		int mOrientation = getResources().getConfiguration().orientation;
		if (mOrientation==Configuration.ORIENTATION_LANDSCAPE) {
			getWindow().getDecorView().setBackground(ResourcesCompat.getDrawable(this.getResources(), R.drawable.bg1,null));
		}
		else {
			getWindow().getDecorView().setBackground(ResourcesCompat.getDrawable(this.getResources(), R.drawable.bg4,null));
		}
		String url = getString(2131492939);
		// This three-argument AuthTask is the first request. Its failure ends the activity with
		// RESULT_CANCELED and ERROR=GET_PUBLIC_KEY; its success leads to initViews.
		new AuthTask(url,appContext,new TextCallback() {
            @Override
            public void onError(String msg) {
                publicKey = null;
                Context appContext = getBaseContext();
                Intent intent = new Intent(appContext,MainActivity.class);
                intent.putExtra("ERROR","GET_PUBLIC_KEY");
                setResult(RESULT_CANCELED,intent);
                finish();
            }
            @Override
            public void onSuccess(String result) {
				// The reply must hold at least two ';'-separated fields. For "K\n;S", publicKey
				// becomes the bytes of "K" and sessionId becomes "S".
				String[] aData = result.split(";");
                result = aData[0].replace("\n","");
                Log.d(logTag,"公鑰("+result+")");
				publicKey = result.getBytes();
				sessionId = aData[1];
				// 開啟資料
				if (MainActivity.licenseInfo!=null) {
					if (MainActivity.licenseInfo.fileName!=null) {
						cacheFile = DocumentFile.fromFile(new File(getBaseContext().getCacheDir().getPath()+"/"+MainActivity.licenseInfo.fileName));
					}
				}
				if (cacheFile==null) {
					cacheFile = DocumentFile.fromFile(new File(getBaseContext().getCacheDir().getPath()+"/"+"nousb"));
				}
				initViews();
			}
		});
	}
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event) {
		// Back returns RESULT_CANCELED with ERROR=EXIT, the same result as a confirmed cancel; the
		// menu key is only logged.
		if (keyCode==KeyEvent.KEYCODE_BACK) {
			Log.d(logTag,"监控返回键");
	        Intent intent = new Intent(this,MainActivity.class);
			intent.putExtra("ERROR","EXIT");
	        setResult(RESULT_CANCELED,intent);
			finish();
		}		
		else if (keyCode==KeyEvent.KEYCODE_MENU) {
			Log.d(logTag,"监控菜单键");
		}
		// Returns false for every key, back included.
		return false;
	}
}
