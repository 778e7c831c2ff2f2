/*
 * Checked exception describing a failure while building a class, carrying the class, method,
 * nearby text and line as strings. All five values come from the constructor, and getMessage joins
 * them into one line. The line number has no getter or setter, so it can only be set at
 * construction.
 */
package entities;

public class BuildError extends Exception {
    private static final long serialVersionUID = 1L;

    private String msgError;
    private String className;
    private String methodName;
    private String txtNear;
    private String lineNumber;

    public BuildError(String msgError, String className, String methodName, String txtNear, String lineNumber) {
        this.msgError = msgError;
        this.className = className;
        this.methodName = methodName;
        this.txtNear = txtNear;
        this.lineNumber = lineNumber;
    }

    public String getMsgError() {
        return msgError;
    }

    public void setMsgError(String msgError) {
        this.msgError = msgError;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getTxtNear() {
        return txtNear;
    }

    public void setTxtNear(String txtNear) {
        this.txtNear = txtNear;
    }
    
    /**
     * Builds the text in a fixed order, skipping each null part except the class name and message,
     * which print as "null" when missing. The line number is appended with no separator: class
     * "Foo", line "12", method "run", message "x", near "y" gives "ERROR BUILDING <Foo>12 IN
     * METHOD 'run' x NEAR: y".
     */
    @Override
	public String getMessage() {
        String msg = "";
                   msg = "ERROR BUILDING <" + className + ">";
                    if (lineNumber != null)
                        msg += lineNumber;
                    if (methodName != null)
                        msg += " IN METHOD '" + methodName + "'"; 
                    msg += (" " + getMsgError());
                    if (txtNear!= null)
                        msg += (" NEAR: " + txtNear);
        return msg;
	}
    
    
    
}
