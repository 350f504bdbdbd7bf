/*
 * Finds Throwable's public addSuppressed(Throwable) method by reflection once, at class load, and
 * exposes it, or null if none matches.
 */
package unnamed;

import java.lang.reflect.Method;

public abstract class SuppressedMethods {
	public static final Method addSuppressedMethod;
	static{
		Method add=null;
		Method get=null;
		for(Method method:Throwable.class.getMethods()){
			if(add==null){
				if(CommonUtils.areEqual(method.getName(),"addSuppressed")){
					Class c=null;
					Class[] parameterTypes=method.getParameterTypes();
					if(parameterTypes.length==1){
						c=parameterTypes[0];
					}
					if(CommonUtils.areEqual(c,Throwable.class)){
						add=method;
					}
				}
			}
			// getSuppressed is located only so the loop can stop early once both methods are
			// found; it is never stored.
			if(get==null){
				if(CommonUtils.areEqual(method.getName(),"getSuppressed")){
					get=method;
				}
			}
			if(add!=null&&get!=null){
				break;
			}
		}
		addSuppressedMethod=(add);
	}
}
