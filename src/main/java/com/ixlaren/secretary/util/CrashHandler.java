/*
 * Installs itself as the process's default uncaught-exception handler. On a crash it builds a
 * report from the app name, device details, Build fields and the cause chain. It saves the report
 * to app-private storage and, when external storage is mounted, to a crash folder there. If a
 * crash directory and a saved log path are then found, it shows a system-alert dialog offering to
 * email the log before killing the process; every other path kills the process directly. init must
 * run first so the context and previous handler are set. All of this runs on an executor thread
 * that sets up its own Looper.
 */
package com.ixlaren.secretary.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import com.ixlaren.secretary.base.BaseApplication;
import com.ixlaren.secretary.config2.AppConfig;
import com.ixlaren.secretary.util.log.AppInit;
import com.ixlaren.secretary.webspread.executor.ExecutorHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 客户端错误日志收集工具类
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Built once, when the singleton is created, from AppConfig.appKey at that moment, so a later
	 * setUserInfo does not change it.
	 */
	public String crashPath = Environment.getExternalStorageDirectory().getPath() + "/wind/"
			+ AppConfig.appKey + "/crash/";

	// 系统默认的UncaughtException处理类
	private Thread.UncaughtExceptionHandler defaultHandler;

	// 用来存储设备信息
	private Map<String, String> deviceInfo = new HashMap<String, String>();

	/**
	 * Names external log files as crash-yyyyMMdd-HHmmss.log, using the device's default locale.
	 */
	private DateFormat fileDateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault());

	/**
	 * Set by init and used by the crash task for file output, dialogs, toasts and the send intent.
	 */
	Context context;

	File crashFile;

	String crashLog;

	/**
	 * Created eagerly when the class loads, so getInstance always returns this same object.
	 */
	private static CrashHandler instance = new CrashHandler();

	private CrashHandler() {

	}

	public static CrashHandler getInstance() {
		return instance;
	}

	/**
	 * 初始化
	 */
	public final void init(Context context) {
		this.context = context;
		// 获取系统默认的UncaughtException处理器
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		// 设置该CrashHandler为程序的默认处理器
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/**
	 * 当UncaughtException发生时会转入该函数来处理
	 */
	@Override
	public final void uncaughtException(Thread thread, Throwable ex) {
		// handleException returns false only for a null throwable, so only that case reaches the
		// previous handler. Otherwise the report is left to the executor and this call returns.
		if (!handleException(ex) && defaultHandler != null) {
			// 如果用户没有处理则让系统默认的异常处理器来处理
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * 自定义错误处理,收集错误信息 发送错误报告等操作均在此完成.
	 *
	 * @return true:如果处理了该异常信息;否则返回false.
	 */
	private boolean handleException(final Throwable ex) {
		if (ex == null) {
			return false;
		}
		try {
			// If handing the task to the executor throws, the process is killed at once; true is
			// still returned.
			ExecutorHolder.getInstance().getExecutor().execute(new Runnable() {
				@Override
				public void run() {
					try {
						// Prepares a message queue on this worker thread, which the toast and the
						// alert dialog need. The Looper.loop call at the end keeps that queue
						// running so the dialog's button callbacks can fire.
						Looper.prepare();
						collectDeviceInfo(context);
						{
							StringBuffer sb = new StringBuffer();
							try {
								sb.append(DeviceInfo.getAppName(context) + "Crash日志");
								sb.append("\n");
								sb.append(DeviceInfo.getDeviceInfo(context, false));
								sb.append("\n\n");
								for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
									String key = entry.getKey();
									String value = entry.getValue();
									sb.append(key + "=" + value + "\n");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							StringWriter writer = new StringWriter();
							PrintWriter printWriter = new PrintWriter(writer);
							ex.printStackTrace(printWriter);

							// Prints each cause in turn after the top-level trace, stopping when
							// getCause returns null.
							Throwable cause = ex.getCause();

							while (cause != null) {
								cause.printStackTrace(printWriter);
								cause = cause.getCause();
							}
							printWriter.close();

							String crashStr = writer.toString();
							sb.append(crashStr);
							try {
								// Any failure inside this save block is swallowed, so the log
								// lookup and dialog below still run.
								AppInit.init();
								// The first copy always goes to the app's private files, under a
								// name ending in the current millisecond time.
								FileOutputStream privateCopy = context.openFileOutput("log_manger" + System.currentTimeMillis(), Context.MODE_PRIVATE);
								privateCopy.write(sb.toString().getBytes());
								privateCopy.close();
								String fname = "crash-" + fileDateFormat.format(new Date()) + ".log";
								if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
									// Starts as the wind.android folder and switches to one named
									// after the app info's package name when that info exists.
									String path = "/wind/wind.android/crash/";
									if (BaseApplication.getInstance().getAppInfo() != null) {
										path = "/wind/" + BaseApplication.getInstance().getAppInfo().getPackageName() + "/crash";
									}
									File dir = new File(path);
									if (!dir.exists()) {
										dir.mkdirs();
									}
									FileUtils.writeBytesToSdCard(sb.toString().getBytes(),
											path, fname);
								}
							} catch (Exception e) {
							}
						}
						// Null when external storage is not mounted, or when it is mounted but the
						// crash directory is missing; either way the process is killed without a
						// dialog.
						crashFile = getLogFile();
						if (crashFile != null) {
							// hasLogFile treats a null or empty result from saveCrashLog as no
							// log. It shows a toast, and the process is then killed.
							crashLog = FileUtils.saveCrashLog(crashFile);
							if (hasLogFile(crashLog)) {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										context);
								builder.setIcon(android.R.drawable.ic_dialog_info);
								builder.setTitle("提示");
								builder.setMessage("应用程序未正常关闭，是否发送日志来帮助我们改善此问题。");
								// Backing out of the dialog also kills the process.
								builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										killProcess();
									}
								});
								// The negative button carries the confirm label and is the one
								// that sends the log.
								builder.setNegativeButton("确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												if (hasLogFile(crashLog)) {
													String subject = DeviceInfo
															.getSystemInfo()
															+ DeviceInfo
															.getNetworkType(context)
															+ DeviceInfo
															.getDeviceModel(context)
															+ "Crash日志";
													String text = DeviceInfo
															.getDeviceInfo(
																	context,
																	true);
													// Recipients come from the stored user info's
													// developer emails, not from
													// AppConfig.contactEmails.
													String[] emails = AppConfig
															.getUserInfo()
															.getDeveloperEmails();
													// 以邮件附件的方式发送日志文件
													if (context != null && !TextUtils.isEmpty(crashLog)) {
														File file = new File(crashLog);
														if (file.exists()) {
															// The new-task flag is needed to start an activity
															// from a context that may not be an Activity. The
															// octet-stream type with a file Uri in EXTRA_STREAM
															// attaches the log file itself.
															Intent intent = new Intent(Intent.ACTION_SEND);
															intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
															intent.putExtra(Intent.EXTRA_EMAIL, emails);
															intent.putExtra(Intent.EXTRA_CC, "");
															intent.putExtra(Intent.EXTRA_BCC, "");
															intent.putExtra(Intent.EXTRA_SUBJECT, subject);
															intent.putExtra(Intent.EXTRA_TEXT, text);
															intent.setType("application/octet-stream");
															intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
															context.startActivity(intent);
														}
													}
												}
												// Reached after every send attempt, so the process
												// ends as soon as the user chooses.
												killProcess();
											}
										});
								builder.setPositiveButton("取消",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												killProcess();
											}
										});
								AlertDialog dialog = builder
										.create();
								// The system-alert window type lets the dialog appear without an
								// activity window of its own. It depends on the app holding the
								// system-alert-window permission.
								dialog.getWindow().setType(
										WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
								dialog.show();
							} else {
								killProcess();
							}
						} else {
							killProcess();
						}
						// Blocks this worker thread, serving dialog events, until one of the
						// handlers kills the process.
						Looper.loop();
					} catch (Exception e) {
						// Any exception in the task, including one from building or showing the
						// dialog, ends the process.
						killProcess();
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			killProcess();
			e.printStackTrace();
		}
		// Also returned when handing the task to the executor failed, so the previous handler
		// never sees a non-null crash.
		return true;
	}

	/**
	 * 收集设备参数信息
	 * the public method to collect device information.
	 * <p/>
	 * it also collects the <code>Build</code> information of this device
	 */
	public final void collectDeviceInfo(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				// A null versionName is stored as the text "null".
				String versionName = pi.versionName == null ? "null"
						: pi.versionName;
				String versionCode = pi.versionCode + "";
				deviceInfo.put("versionName", versionName);
				deviceInfo.put("versionCode", versionCode);

				if (BaseApplication.getInstance().getAppInfo() != null && BaseApplication.getInstance().getAppInfo().getSid() != null) {
					deviceInfo.put("sid", BaseApplication.getInstance().getAppInfo().getSid());
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		Field[] fields = Build.class.getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				deviceInfo.put(field.getName(), field.get(null).toString());
			} catch (Exception e) {
				// do nothing
			}
		}
	}

	/**
	 * True for any non-empty string. Otherwise shows a toast, which relies on the Looper prepared
	 * in the crash task.
	 */
	private boolean hasLogFile(String log) {
		if (!TextUtils.isEmpty(log)) {
			return true;
		} else {
			Toast.makeText(context, "没有找到日志", Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	/**
	 * Uses the user info's package-named folder when available, and the wind.android folder
	 * otherwise.
	 */
	private File getLogFile() {
		String path = Environment.getExternalStorageDirectory()
				+ "/wind/wind.android/crash/";
		File dir = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			if (AppConfig.getUserInfo() != null) {
				path = Environment.getExternalStorageDirectory() + "/wind/"
						+ AppConfig.getUserInfo().getPackageName() + "/crash";
			}
			dir = new File(path);
			if (!dir.exists()) {
				return null;
			}
		}
		return dir;
	}

	/**
	 * Ends the current process through its own pid; any exception is only printed.
	 */
	public static void killProcess() {
		try {
			android.os.Process.killProcess(android.os.Process.myPid());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
