package com.evmerix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evmerix.stubserver.StubServer;

import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part of running the app under Robolectric, as a phone does it: Retrofit's callbacks on
 * the main looper, the stub publisher server running, time for background work to finish.
 */
public final class Host
{
	public static void start() throws Exception
	{
		// Retrofit picks its Android platform (callbacks on the main looper) only on Dalvik.
		String vm = System.getProperty("java.vm.name");
		System.setProperty("java.vm.name", "Dalvik");
		try {
			Class.forName("retrofit2.Platform");
		} finally {
			System.setProperty("java.vm.name", vm);
		}
		// Android's default SAX parser reports local names; the JDK's does only when namespace-aware.
		System.setProperty("javax.xml.parsers.SAXParserFactory", NamespaceAwareSAXParserFactory.class.getName());
		StubServer.start();
		StubServer.reset();
		// Each test is a new process: the app's singletons start anew.
		java.lang.reflect.Field instance = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** The phone's network on or off, as BaseActivity.isNetworkConnected sees it. */
	public static void network(boolean connected)
	{
		android.net.ConnectivityManager manager = (android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(connected ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED) : null);
	}

	public static class NamespaceAwareSAXParserFactory extends javax.xml.parsers.SAXParserFactory
	{
		private final javax.xml.parsers.SAXParserFactory factory = javax.xml.parsers.SAXParserFactory.newDefaultInstance();

		public NamespaceAwareSAXParserFactory()
		{
			factory.setNamespaceAware(true);
		}

		@Override
		public javax.xml.parsers.SAXParser newSAXParser() throws javax.xml.parsers.ParserConfigurationException, org.xml.sax.SAXException
		{
			return factory.newSAXParser();
		}

		@Override
		public void setFeature(String name, boolean value) throws javax.xml.parsers.ParserConfigurationException, org.xml.sax.SAXNotRecognizedException, org.xml.sax.SAXNotSupportedException
		{
			factory.setFeature(name, value);
		}

		@Override
		public boolean getFeature(String name) throws javax.xml.parsers.ParserConfigurationException, org.xml.sax.SAXNotRecognizedException, org.xml.sax.SAXNotSupportedException
		{
			return factory.getFeature(name);
		}
	}

	/** Runs the main looper until the condition holds; false after 20 seconds. */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(20);
		}
		return false;
	}

	/** The texts of the visible text views under the view, in screen order. */
	public static void texts(View view, List<String> out)
	{
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
	}

	/** The view as a screenshot shows it. */
	public static Bitmap look(View view)
	{
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new android.graphics.Canvas(bitmap));
		return bitmap;
	}

	/** Whether the latest progress dialog shows. */
	public static boolean progressShowing()
	{
		boolean showing = false;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog)
				showing = d.isShowing();
		return showing;
	}

	/** The view lies whole on the screen, with a width above 0. */
	public static boolean onScreen(View view)
	{
		android.graphics.Rect shown = new android.graphics.Rect();
		return view.getWidth() > 0 && view.getGlobalVisibleRect(shown) && shown.width() == view.getWidth() && shown.height() == view.getHeight();
	}

	public static void screenshot(View root, String path) throws Exception
	{
		try (FileOutputStream out = new FileOutputStream(path)) {
			look(root).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
