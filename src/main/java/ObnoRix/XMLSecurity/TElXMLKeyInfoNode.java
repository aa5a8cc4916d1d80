/*
 * Carries an arbitrary DOM node as a key-info item. Loading stores the given node by reference,
 * and saving deep-clones it for the target document. The FOwnNode flag decides whether Destroy
 * frees the node or only drops the reference. The static create looks up
 * create__fpcvirtualclassmethod__ on the given class by reflection and invokes it through a
 * private proc-var wrapper.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElXMLKeyInfoNode extends TElXMLKeyInfoItem
{
	TElXMLDOMNode FValue;
	
	boolean FOwnNode;


	@Override
	protected void loadFromXML(TElXMLDOMNode Element)
	{
		// No copy is made and the element is not checked; a null argument leaves the item empty.
		FValue = Element;
	}

	@Override
	protected TElXMLDOMNode saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMNode result = null;
		if (FValue == null)
		{
			result = null;
		}
		else
		{
			// A deep clone for Document is returned, so the stored node itself is never inserted
			// into the output; with no value, null is returned.
			result = FValue.cloneNode(true, Document);
		}
		return result;
	}


	public TElXMLKeyInfoNode(boolean AOwnNode)
	{
		FOwnNode = AOwnNode;
		FValue = null;
	}

	@Override
	public void Destroy()
	{
		// Without ownership the node is only dropped, so a node still attached to a live document
		// is not freed here; with ownership it is freed through freeAndNil.
		if (!FOwnNode)
		{
			FValue = null;
		}
		else
		{
			Object[] holder = new Object[1];
			holder[0] = FValue;
			SBUtils.freeAndNil(holder);
			FValue = (TElXMLDOMNode)holder[0];
		}
		super.Destroy();
	}

	
	public boolean getOwnNode()
	{
		boolean result = false;
		result = FOwnNode;
		return result;
	}

	
	public void setOwnNode(boolean value)
	{
		FOwnNode = value;
	}


	public TElXMLDOMNode getValue()
	{
		TElXMLDOMNode result = null;
		result = FValue;
		return result;
	}

	
	public void setValue(TElXMLDOMNode value)
	{
		// Only the reference changes: ownership still follows FOwnNode at Destroy time, and a
		// replaced node is not freed.
		FValue = value;
	}

	/**
	 * Leaves FOwnNode false and FValue null by Java defaults.
	 */
	public TElXMLKeyInfoNode()
	{
	}


static 	
{
	fpc_init_typed_consts_helper();
}

	public static TElXMLKeyInfoNode create__fpcvirtualclassmethod__(Class<? extends TElXMLKeyInfoNode> classRef, boolean AOwnNode)
	{
		TElXMLKeyInfoNode result = new TElXMLKeyInfoNode(AOwnNode);
		return result;
	}

	// Dispatches by reflection to create__fpcvirtualclassmethod__ of the given class
	public static TElXMLKeyInfoNode create(Class<? extends TElXMLKeyInfoNode> classRef, boolean AOwnNode)
	{
		CreateProcVar824 pv = new CreateProcVar824();
		Class[] argTypes = new Class[2];
		argTypes[0] = Class.class;
		argTypes[1] = boolean.class;
		new CreateProcVar824(classRef, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
		TElXMLKeyInfoNode result = pv.invoke(AOwnNode);
		return result;
	}

    private static final class CreateProcVar824 extends FpcBaseProcVarType
    {

	    public CreateProcVar824(Object object, String methodName, Class[] args)
	    {
		    super(object, methodName, args);
	    }
	    
	    public CreateProcVar824(TMethod m)
	    {
		    super(m);
	    }
	    
	    public CreateProcVar824()
	    {
	    	super();
	    }
	    
	    public final TElXMLKeyInfoNode invoke(boolean AOwnNode)
	    {
		    TElXMLKeyInfoNode result = null;
		    
		Object[] args = new Object[1];
		args[0] = AOwnNode;
		
		result = (TElXMLKeyInfoNode)invokeObjectFunc(args);

		    return result;
	    }

    }    
	static public void fpc_init_typed_consts_helper() 
	{ 
	} 
}
