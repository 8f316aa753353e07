/*
 * Serves remote method calls for GM tools over Java serialization. Each request names a class, a
 * method and up to 255 typed arguments; the method is invoked on a fresh instance made with the
 * no-argument constructor, and its return value is written back. Only classes listed in the
 * gmClasses setting are loaded, and looked-up classes and methods are cached in shared static
 * maps. run repeats exec until any exception, then shuts the socket down.
 */
package network;

import common.Config;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class GmSockeHandler implements Runnable {

	private static ConcurrentHashMap<String, Method> methodMap = new ConcurrentHashMap<String, Method>();
	private static ConcurrentHashMap<String, Class<?>> classMap = new ConcurrentHashMap<String, Class<?>>();

	private Socket client;
	private ObjectOutputStream objOut;
	private ObjectInputStream objIn;

	public GmSockeHandler(Socket client) {
		this.client = client;
		try {
			// ObjectOutputStream writes its stream header on construction, while the
			// ObjectInputStream constructor blocks until the peer's header arrives.
			objOut = new ObjectOutputStream(client.getOutputStream());
			objIn = new ObjectInputStream(client.getInputStream());
			// GM tools send the parameters' classes and values of java.lang only
			objIn.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.*;!*"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void exec() throws IOException, ClassNotFoundException, IllegalAccessException, IllegalArgumentException,
			InvocationTargetException, InstantiationException, NoSuchMethodException, SecurityException {
		String className = objIn.readUTF();
		String methodName = objIn.readUTF();
		// A single byte is read as the argument count, so at most 255; at end of stream read()
		// gives -1 and the loop runs zero times.
		int count = objIn.read();
		Class clazz = getClass(className);
		System.out.println("GM " + className + " : " + methodName);
		List<Class> cl = new ArrayList<Class>();
		List<Object> vl = new ArrayList<Object>();
		for (int i = 0; i < count; i++) {
			// Each argument arrives as its parameter Class followed by its value; the Class list
			// is what getMethod uses to pick an overload.
			cl.add((Class) objIn.readObject());
			vl.add(objIn.readObject());
		}
		Class[] cs = new Class[cl.size()];
		Object[] vs = new Object[vl.size()];
		cl.toArray(cs);
		vl.toArray(vs);
		Method method = getMethod(className, methodName, cs, clazz);
		Object object = method.invoke(clazz.newInstance(), vs);
		objOut.writeObject(object);
		objOut.flush();
	}

	public static Method getMethod(String className, String methodName, Class[] params, Class preClazz)
			throws NoSuchMethodException, SecurityException {

		StringBuilder builder = new StringBuilder();

		builder.append(className);
		builder.append(".");
		builder.append(methodName);
		builder.append(":");
		for (Class clazz : params) {
			builder.append(clazz.getName());
			builder.append(".");
		}
		// Key example: class a.Tool, method ban, one String parameter gives
		// "a.Tool.ban:java.lang.String.".
		String methodKey = builder.toString();
		if (methodMap.get(methodKey) == null) {
			// Class.getMethod finds only public methods, inherited ones included.
			Method method = preClazz.getMethod(methodName, params);
			methodMap.put(methodKey, method);
			return method;
		} else {
			return methodMap.get(methodKey);
		}

	}

	public static Class<?> getClass(String className) throws ClassNotFoundException {
		// Names are matched exactly against the split list, so spaces around the commas in the
		// setting would stop a match.
		if (!Arrays.asList(Config.getResKey("gmClasses").split(",")).contains(className)) {
			throw new ClassNotFoundException(className + " is not in setting gmClasses");
		}
		Class<?> clazz = classMap.get(className);
		if (clazz == null) {
			clazz = Class.forName(className);
			classMap.put(className, clazz);
		}
		return clazz;
	}

	@Override
	public void run() {
		try {
			while (true) {
				this.exec();
			}
		} catch (Exception e) {
			try {
				client.shutdownInput();
				client.shutdownOutput();
				client.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}
	}
}
