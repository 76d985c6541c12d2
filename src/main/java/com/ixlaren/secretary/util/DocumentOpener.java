/*
 * Opens a local file in an external app chosen by the file's extension, and shows error dialogs,
 * toasts and progress text for codes handled in handleMessage. openFile first posts code 327 with
 * no text through MessageDispatcher and hides the BaseActivity loading indicator. It then builds
 * an ACTION_VIEW intent carrying a file Uri and a MIME type for the extension. If no installed
 * activity can handle that intent, it posts an error code instead of starting it. Progress text
 * goes to the BaseActivity's loading view when the context is one, and to the ProgressHelper
 * otherwise.
 */
package com.ixlaren.secretary.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Message;

import com.ixlaren.secretary.base.BaseActivity;
import com.ixlaren.secretary.base.MessageDispatcher;
import com.ixlaren.secretary.dialog.ProgressHelper;

import java.io.File;

/**
 * 这是附件处理类，用于处理附件的格式、有效性检测是否能被解析.
 */
public final class DocumentOpener implements MessageDispatcher.MessageCallback {

	public boolean opening = false;

	public boolean pending = false;

	/**
	 * 当前Context不是BaseActivity时用于显示进度的辅助View
	 */
	private ProgressHelper fallbackView;

	/**
	 * Used to build dialogs, query the package manager and start the viewer; it is set once by the
	 * constructor.
	 */
	private Context context = null;

	private boolean loading = false;

	private final int maxProgress = 100;

	public DocumentOpener(Context context) {
		this.context = context;
	}

	// 打开本地文件
	public final void openFile(String path) {
		// Code 327 with a null text makes handleMessage clear the loading text, or update and
		// dismiss the fallback view when the context is not a BaseActivity.
		Message message = Message.obtain();
		message.what = 327;
		message.obj = null;
		MessageDispatcher.getInstance(this).sendMessage(message);
		loading = false;
		if (context != null && context instanceof BaseActivity) {
			((BaseActivity) context).hideLoading();// 隐藏加载提示
		}
		final Intent intent;
		// 得到该文件的文件类型
		String end = getFileExtension(path);
		if (ExtensionChecker.matches("pdf", end)) {
			intent = new Intent(Intent.ACTION_VIEW);
			// FLAG_ACTIVITY_NEW_TASK lets startActivity work when the stored context is not an
			// Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setDataAndType(toFileUri(path), "application/pdf");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// Each type checks for a handler before starting, so the user gets a type-specific
			// dialog instead of an ActivityNotFoundException; the message codes 321 to 325 map one
			// to one to the dialogs in handleMessage.
			if (!canResolveIntent(context, intent)) {
				MessageDispatcher.getInstance(this).sendEmptyMessage(321);
				return;
			}
		} else if (ExtensionChecker.matches("doc", end) || ExtensionChecker.matches("docx", end)) {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setDataAndType(toFileUri(path), "application/msword");
			if (!canResolveIntent(context, intent)) {
				MessageDispatcher.getInstance(this).sendEmptyMessage(322);
				return;
			}
		} else if (ExtensionChecker.matches("xls", end) || ExtensionChecker.matches("xlsx", end)) {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setDataAndType(toFileUri(path), "application/vnd.ms-excel");
			if (!canResolveIntent(context, intent)) {
				MessageDispatcher.getInstance(this).sendEmptyMessage(323);
				return;
			}
		} else if (ExtensionChecker.matches("ppt", end) || ExtensionChecker.matches("pptx", end)) {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(toFileUri(path), "application/vnd.ms-powerpoint");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			if (!canResolveIntent(context, intent)) {
				MessageDispatcher.getInstance(this).sendEmptyMessage(324);
				return;
			}
		} else if (ExtensionChecker.matches("htm", end) || ExtensionChecker.matches("html", end)) {
			// Unlike the other branches, this one adds neither FLAG_ACTIVITY_NEW_TASK nor the
			// default category.
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(toFileUri(path), "text/html");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			if (!canResolveIntent(context, intent)) {
				MessageDispatcher.getInstance(this).sendEmptyMessage(325);
				return;
			}
		} else if (ExtensionChecker.matches("jpg", end) || ExtensionChecker.matches("jpeg", end)) {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(toFileUri(path), "image/*");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			if (!canResolveIntent(context, intent)) {
				MessageDispatcher.getInstance(this).sendEmptyMessage(328);
				return;
			}
		} else if (ExtensionChecker.matches("mp3", end)) {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(toFileUri(path), "audio/*");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			if (!canResolveIntent(context, intent)) {
				MessageDispatcher.getInstance(this).sendEmptyMessage(328);
				return;
			}
		} else if (ExtensionChecker.matches("mp4", end)) {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(toFileUri(path), "video/*");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			if (!canResolveIntent(context, intent)) {
				MessageDispatcher.getInstance(this).sendEmptyMessage(328);
				return;
			}
		} else {
			// An unrecognised extension leaves intent null, so the call ends quietly after only
			// clearing the loading state.
			intent = null;
		}
		if (intent != null) {
			try {
				// Any exception from startActivity is printed and swallowed, and no dialog is
				// shown for it.
				context.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A null name throws inside the try and is caught, so it yields "" just like a name with no
	 * dot. "a.tar.gz" gives "gz".
	 */
	private static String getFileExtension(String fileName) {
		String extension = "";
		try {
			int index = fileName.lastIndexOf(".");
			if (index >= 0) {
				extension = fileName.substring(index + 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return extension;
	}

	private static boolean canResolveIntent(Context context, Intent intent) {
		// True when at least one activity on the device can handle the intent.
		return context.getPackageManager().queryIntentActivities(intent, PackageManager.GET_ACTIVITIES).size() > 0;
	}

	private static Uri toFileUri(String path) {
		return Uri.fromFile(new File(path));
	}

	/**
	 * 处理接收到的消息
	 *
	 * @param msg
	 */
	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
			case 1:// 网络异常
				// Code 1 shows a network-error toast for 2000 ms.
				ToastUtils.show("网络异常，请稍后重试", 2000);
				break;
			case 321:
				new AlertDialog.Builder(context).setTitle("提示").setMessage("没有应用可打开PDF文件，可以下载Adobe阅读器或其他PDF阅读器打开附件。").setNegativeButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
				break;
		case 322:
			new AlertDialog.Builder(context).setTitle("提示").setMessage("没有应用可打开WORD文件，可以下载Polaris Office阅读器或其他WORD阅读器打开附件。").setNegativeButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create().show();
			break;
		case 323:
			new AlertDialog.Builder(context).setTitle("提示").setMessage("没有应用可打开EXCEL文件，可以下载Polaris Office阅读器或其他EXCEL阅读器打开附件。").setNegativeButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create().show();
			break;
		case 324:
			new AlertDialog.Builder(context).setTitle("提示").setMessage("没有应用可打开PPT文件，可以下载Polaris Office阅读器或其他PPT阅读器打开附件。").setNegativeButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create().show();
			break;
		case 325:
			new AlertDialog.Builder(context).setTitle("提示").setMessage("没有应用可打开HTML文件，可以下载HTMLViewer或其他HTML浏览器打开附件。").setNegativeButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create().show();
			break;
			case 326: { // 通知当前进度
				// Code 326 requires msg.obj to be an Integer. For example, 45 is shown as "45%".
				int progress = (Integer) msg.obj;
				if (context != null && context instanceof BaseActivity) {// 在BaseActivity中,显示在等待动画中
					((BaseActivity) context).setLoadingText(progress + "%");
				} else if (fallbackView != null) {// 在其他Activity中则显示在辅助View中
					fallbackView.updateMessage(progress + "%");
				}
				break;
			}
			case 327:// 更新提示文字,辅助View随后关闭
				if (context != null && context instanceof BaseActivity) {
					((BaseActivity) context).setLoadingText((String) msg.obj);
				} else if (fallbackView != null) {
					fallbackView.updateMessage((String) msg.obj);
					// The fallback view is dismissed only after its text has been updated, so the
					// final message is set before it closes.
					fallbackView.dismiss();
				}
				break;
		case 328:
			new AlertDialog.Builder(context).setTitle("提示").setMessage("未检测到可打开此文件的应用").setNegativeButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create().show();
			break;
		}
	}
}
