/*
 * Parse failure, raised as a JDOMException, whose message names the macro and the missing parent's
 * type and name.
 */
package quadevel.evmaps;

import org.jdom.JDOMException;

public class MissingMacroException extends JDOMException
{
    public MissingMacroException(String macroName, String macroType, String parentName)
    {
        super("PARSE ERROR: "+macroName+" could not find the '"+macroType+"' named '"+parentName+"' in the Macro Library");
    }
}
