/*
 * Builds a one-line trace of the current thread's stack frames that belong to one class, each
 * shown as its method name with the line number in brackets.
 */
package lorvoro.sdr.javasdr;

public class DebugTools {
	public static final String printWhichMethodFromSDRRadioCalledMe(){
		return whichMethodCalledMe(SDRRadio.class.getName());
	}
	public static final String whichMethodCalledMe(String className){
		StackTraceElement[] stack=Thread.currentThread().getStackTrace();
		StringBuffer res=new StringBuffer();
		int numfound=0;
		// Frames run from index 0, the most recent call, outward, so the string reads from the
		// newest matching frame to the oldest, joined by arrows.
		for(int i=0;i<stack.length;++i){
			if(className.equals(stack[i].getClassName())){
				if(numfound!=0){
					res.append(" -> ");
				}
				++numfound;
				res.append(stack[i].getMethodName()+"["+stack[i].getLineNumber()+"]");
			}
		}
		// Null, not an empty string, means the class has no frame on the current stack.
		if(numfound==0){
			return null;
		}else{
			return res.toString();
		}
	}
}
