/*
 * Builds the description of one UDF from an XML definition element and binds it to a Java method.
 * parseUdfDefinition creates the instance, tied to its package descriptor, and parseXML reads the
 * id, type, name, texts, input parameters, target class and method, and optional method parameters
 * and context entries, then stores them through init. resolveUdfJavaMethod is meant to run after
 * parsing: it fetches the Method from the package descriptor, builds MethodParam entries by
 * reflection when the XML gave none, can check the return type and argument counts, and copies
 * each method parameter's type name onto the matching input. getMethodDataTypes turns the
 * MethodParam entries back into Class objects for callers.
 */
package com.ibm.damia.udf;

import com.ibm.damia.DamiaException;
import com.ibm.damia.util.DomUtils;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class for describing a UDF in a UDF package
 */
public class UdfDescriptor implements UdfDefinition
{
    private String packageName;
    private String udfId;
    private String udfType;
    private String udfName;
    private String helpfileName;
    /**
     * Set only by parseInputParameters from the varargs attribute of udf-input; it clears the
     * required flag of the last input and selects which argument-count check resolveUdfJavaMethod
     * applies.
     */
    private boolean isVarArgFn = false;
    /**
     * Becomes true in resolveUdfJavaMethod when some input maps onto an array parameter that is
     * not the varargs one, for example a String[] in a non-varargs method.
     */
    private boolean isMultiItemSeqInputFn;
    /**
     * Empty array, not null, when the definition has no udf-input element; each entry's data type
     * stays "java.lang.String" until resolveUdfJavaMethod sets it.
     */
    private UdfInputParamImpl[] udfInputParams;
    private String outputType = "";
    private String description;
    private String className;
    private String methodName;
    /**
     * Null when the udf-method element has no method-params child; resolveUdfJavaMethod then fills
     * it from the reflected parameter types.
     */
    private MethodParam[] methodParams;

    /**
     * Null when there is no udf-context element; getContextParameter checks for this.
     */
    private HashMap<String, String> udfContextParams = null;

    private UdfPackageDescriptor udfPkgDescriptor = null;

    /**
     * Private, so instances are made only through parseUdfDefinition.
     */
    private UdfDescriptor( String pkgName, UdfPackageDescriptor updesc )
    {
        packageName = pkgName;
        udfPkgDescriptor = updesc;
    }


    static UdfDescriptor parseUdfDefinition( Element defnElm, String pkgName, UdfPackageDescriptor updesc )
                  throws DamiaException
    {
       UdfDescriptor udf = new UdfDescriptor( pkgName, updesc );
       udf.parseXML( defnElm );

       return udf; 
    }
	

    /**
     * Overwrites every parsed field except isVarArgFn, which parseInputParameters has already set
     * as a side effect.
     */
    void init( String udfId, String udfType, String udfName, String description, String helpfile,
                       UdfInputParamImpl[] udfInputParams, String className, String javaMethodName, 
                       MethodParam[] methodParams, HashMap<String, String> contextParams )
    {
       this.udfId = udfId;
       this.udfType = udfType;
       this.udfName = udfName;
       this.description = description;
       helpfileName = helpfile;
       this.udfInputParams = udfInputParams;
       this.className = className;
       this.methodName = javaMethodName;
       this.methodParams = methodParams;
       udfContextParams = contextParams;
    }

    /**
     * Both branches call getMethod with the same arguments; they differ only in whether
     * methodParams is built from reflection.
     */
    void resolveUdfJavaMethod( boolean validateMethod ) throws DamiaException
    {
        Method m; 
        Class<?> returnType; 

        if ( methodParams != null )
        {
           m = udfPkgDescriptor.getMethod( this, validateMethod );
           returnType = m.getReturnType();
        }
        else
        {
           m = udfPkgDescriptor.getMethod( this, validateMethod );
           // MethodParam(Class) throws for a type isValidDataType rejects, so a method taking a
           // char or byte fails here before any count check.
           Class<?>[] paramTypes = m.getParameterTypes();
           returnType = m.getReturnType();
           methodParams = new MethodParam[paramTypes.length];
           int pos = 0;
           for (Class<?> type: paramTypes)
           {
               methodParams[pos++] = new MethodParam(type);
           }
 
           int noParams = methodParams.length;
           if ( noParams > 0 )
           {
               if ( m.isVarArgs() )
               {
                   // Marks the trailing array as the varargs slot so the loop below does not count
                   // it as a multi-item sequence input.
                   methodParams[noParams -1].setIsVarArg(true);
               }
           }
        }

        int noMethodArgs = methodParams != null?methodParams.length:0;
        int noInputParams = udfInputParams != null?udfInputParams.length:0;
        if (validateMethod)
        {
           // Arrays pass when their component type is accepted, and void and Object are accepted,
           // so a method returning void or Object[] passes.
           if ( !isValidDataType(returnType) )
           {
               throw new DamiaException( "CDHEN4105E.udf.invalid_method_return_type", new String[] {returnType.getName() } );
           }

           // With a varargs method (String, int...), noMethodArgs is 2: a varargs UDF must declare
           // exactly 2 inputs, while a non-varargs UDF needs at least 1.
           if ( m.isVarArgs() )
           {
               if ( isVarArgFn )
               {
                   
                   if ( noInputParams != noMethodArgs )
                   {
                       throw new DamiaException("CDHEN4103E.udf.invalid_no_of_args",
                                 new String[]{String.valueOf(noInputParams), String.valueOf(noMethodArgs-1)});
                   }
               }
               else
               {
                   if ( noInputParams < (noMethodArgs - 1) )
                   {
                       throw new DamiaException("CDHEN4103E.udf.invalid_no_of_args",
                                 new String[]{String.valueOf(noInputParams), String.valueOf(noMethodArgs)});
                   }
               }
           }
           else
           {
               // The Java method is not varargs in this branch, so a UDF declared varargs is
               // always rejected here.
               if ( isVarArgFn )
               {
                   if ( !m.isVarArgs() )
                   {
                       throw new DamiaException( "CDHEN4110E.udf.get_method_error",
                                                 new NoSuchMethodException(className + "." + methodName) );
                   }
               }
               else
               {
                   // Fixed-arity method and UDF: for example 3 declared inputs against a
                   // 2-parameter method throws.
                   if ( noInputParams != noMethodArgs )
                   {
                       throw new DamiaException("CDHEN4103E.udf.invalid_no_of_args",
                                 new String[]{String.valueOf(noInputParams), String.valueOf(noMethodArgs)});
                   }
               }
           } 
        }

        // Inputs past the last method parameter take the type of that last parameter. For example,
        // inputs a, b, c against (String, int...) get String, int, int. Inputs to a method without
        // parameters are an argument count mismatch.
        for ( int i = 0; i < noInputParams; i++ )
        {
           if ( i < noMethodArgs )
           {
               udfInputParams[i].setDataType( methodParams[i].getDataType() );
               if ( methodParams[i].isArray() && !methodParams[i].isVarArg() )
               {
                   // A non-varargs array parameter means this input takes a whole sequence of
                   // items at once.
                   isMultiItemSeqInputFn = true;
               }
           }
           else if ( noMethodArgs == 0 )
           {
               throw new DamiaException("CDHEN4103E.udf.invalid_no_of_args",
                         new String[]{String.valueOf(noInputParams), String.valueOf(noMethodArgs)});
           }
           else
           {
               udfInputParams[i].setDataType( methodParams[noMethodArgs-1].getDataType() );
           }
        }

        udfPkgDescriptor.hasDefaultConstructor( className );
    }


    public int getNoUdfInputParams( )
    {
        // Zero when there is no input array.
        if ( udfInputParams == null )
            return 0;
        else
            return udfInputParams.length;
    }


    public String getOutputType( )
    {
        return outputType;
    }



    public String getUdfId()
    {
        return udfId;
    }


    public String getUdfType()
    {
        return udfType;
    }

    public String getUdfName()
    {
        return udfName;
    }

    public String getDescription()
    {
        return description;
    }

    public UdfInputParam[] getInputParameters()
    {
        // Returns the internal array, so callers see the data types that resolveUdfJavaMethod
        // assigned.
        return udfInputParams;
    }

    public HashMap<String, String> getContextParamters()
    {
        // May be null when the definition has no udf-context element.
        return udfContextParams;
    }

    public String getContextParameter( String paramName )
    {
        if ( udfContextParams != null )
        {
           return udfContextParams.get( paramName );
        }

        return null;
    }

    public boolean isVarArgFn()
    {
       return isVarArgFn;
    }

    public boolean isMultiItemSequenceInputFn()
    {
       return isMultiItemSeqInputFn;
    }


    String getPackageName()
    {
      return packageName;
    }


    public String getHelpFileName()
    {
       return helpfileName;
    }
     

    String getJavaMethodName()
    {
        return methodName;
    }


    String getJavaMethodClassName()
    {
        return className;
    }


    /**
     * Returns an empty array when the UDF declares no inputs, even if the method has parameters;
     * returns null when inputs exist but methodParams was never set, i.e. when the XML had no
     * method-params and resolveUdfJavaMethod has not run.
     */
    Class<?>[] getMethodDataTypes( ) throws ClassNotFoundException, DamiaException
    {
        int noUdfParams = getNoUdfInputParams( );
        Class<?>[] types = null;
        if ( noUdfParams == 0 )
        {
           types = new Class[0];
        }
        else
        {
            if ( methodParams != null )
            {
                types = new Class[methodParams.length];
                for ( int i = 0; i < methodParams.length; i++ )
                {
                    types[i] = methodParams[i].getParamClassType();
                }
            }
        }

        return types;
    }


    private void setVariableArg( boolean isVarArg )
    {
       isVarArgFn = isVarArg;
    }


    // Parse UDF definition element
    private void parseXML( Element udfDocElm ) throws DamiaException
    {
        // DOM getAttribute gives an empty string for a missing attribute. The description and
        // helpfile default to empty strings when absent, but the udf-name, udf-method, class-name
        // and method-name elements are dereferenced without a null check.
        String udfId = udfDocElm.getAttribute( "id" );
        String udfType = udfDocElm.getAttribute( "type" );
        Element elm = DomUtils.getFirstElementsByTagName( udfDocElm, "udf-name" );
        String udfName = elm.getTextContent( );
        elm = DomUtils.getFirstElementsByTagName( udfDocElm, "udf-description" );
        String description = elm != null?elm.getTextContent( ):"";
        elm = DomUtils.getFirstElementsByTagName( udfDocElm, "udf-helpfile" );
        String helpfile = elm != null?elm.getTextContent( ):"";
        // Must run before init, since it records the varargs flag on this instance directly.
        elm = DomUtils.getFirstElementsByTagName( udfDocElm, "udf-input" );
        UdfInputParamImpl[] udfInputParams = parseInputParameters( elm );                    
        Element methodElm = DomUtils.getFirstElementsByTagName( udfDocElm, "udf-method" );
        String className = DomUtils.getFirstElementsByTagName( methodElm, "class-name" ).getTextContent( );
        String javaMethodName = DomUtils.getFirstElementsByTagName( methodElm, "method-name" ).getTextContent( );
        elm = DomUtils.getFirstElementsByTagName( methodElm, "method-params" );
        MethodParam[] javaMethodArgs = null;
        if ( elm != null )
        {
            javaMethodArgs = parseMethodParamters( elm );
        }

        HashMap<String, String> contextParams = null;
        elm = DomUtils.getFirstElementsByTagName( udfDocElm, "udf-context" );
        if ( elm != null )
        {
           contextParams = parseContextParams( elm );
        }

        init( udfId, udfType, udfName, description, helpfile, udfInputParams, className,
              javaMethodName, javaMethodArgs, contextParams );
    }


    private UdfInputParamImpl[] parseInputParameters( Element elm )
    {
        if ( elm == null )
            return new UdfInputParamImpl[0];

        // A missing attribute gives "" and Boolean.valueOf("") is false, so no attribute means not
        // varargs; any case of "true" enables it.
        String varArgsStr = elm.getAttribute( "varargs" );
        if ( varArgsStr != null )
        {
            setVariableArg( Boolean.valueOf( varArgsStr ) );
        }

        // getElementsByTagName matches input-param elements at any depth below udf-input, in
        // document order, which sets the positional match with method parameters.
        NodeList paramNodes = elm.getElementsByTagName( "input-param" );
        int n = paramNodes == null?0:paramNodes.getLength( );
        UdfInputParamImpl[] inputParams = new UdfInputParamImpl[n];
        for ( int i = 0; i < n; i++ )
        {
            Element paramElm = (Element) paramNodes.item( i );
            String paramName = DomUtils.getFirstElementsByTagName( paramElm, "param-name" ).getTextContent( );
            Element defaultValueElm = DomUtils.getFirstElementsByTagName( paramElm, "default-value" );
            String defaultValue = null;
            if ( defaultValueElm != null )
                defaultValue = defaultValueElm.getTextContent( );

            // Inputs are required unless the attribute says otherwise; "TRUE" also counts as true.
            boolean isRequired = true;
            if ( paramElm.hasAttribute( "required" ) )
            {
                isRequired = Boolean.valueOf( paramElm.getAttribute( "required" ) );
            }

	    inputParams[i] = new UdfInputParamImpl(paramName, defaultValue, isRequired);
        }

        if ( isVarArgFn && inputParams.length > 0 )
        {
           /*
           * if the function is variable number of args,
           * ignore the "required" flag of the last parameter.
           */
           inputParams[inputParams.length - 1].setIsRequired( false );
        }

        return inputParams;

    }


    /**
     * Each type name is resolved to a Class while parsing, so an unsupported type fails the whole
     * definition here. An empty method-params element yields an empty array, not null, and
     * resolveUdfJavaMethod then sees zero method arguments.
     */
    private MethodParam[] parseMethodParamters( Element elm ) throws DamiaException 
    {
        String varArgs = elm.getAttribute( "varargs" );

        NodeList paramNodes = elm.getElementsByTagName( "method-param" );
        int noParams = paramNodes == null?0:paramNodes.getLength( );
        MethodParam[] inputParams = new MethodParam[noParams];

        if ( noParams > 0 )
        {
           for ( int i = 0; i < noParams; i++ )
           {
              Element paramElm = (Element) paramNodes.item( i );
              String type = paramElm.getAttribute( "type" );
              String array = paramElm.getAttribute( "array" );
              // A missing array attribute reads as "" and therefore false.
              boolean isArray = array != null?Boolean.valueOf(array).booleanValue():false;
              inputParams[i] = new MethodParam( type, isArray );
           }

           // Only the last parameter can be the varargs one; a missing attribute gives "" and
           // leaves it false.
           if ( varArgs != null )
           {
               inputParams[noParams - 1].setIsVarArg( Boolean.valueOf( varArgs ) );
           }
        }

        return inputParams;
    }


    /**
     * Entries missing a param-name or param-value element, or with an empty name, are skipped; a
     * repeated name keeps the value that appears later.
     */
    private HashMap<String, String> parseContextParams( Element elm )
    {
        NodeList paramNodes = elm.getElementsByTagName( "context-param" );
        int noParams = paramNodes == null?0:paramNodes.getLength( );
        HashMap<String, String> contextParams = new HashMap<String,String>( noParams );

        if ( noParams > 0 )
        {
           for ( int i = 0; i < noParams; i++ )
           {
               Element paramElm = (Element) paramNodes.item( i );
               Element nameElm = DomUtils.getFirstElementsByTagName( paramElm, "param-name" );
               if ( nameElm == null )
                   continue;
               Element valueElm = DomUtils.getFirstElementsByTagName( paramElm, "param-value" );
               if ( valueElm == null )
                   continue;

               String name = nameElm.getTextContent( );
               String value = valueElm.getTextContent( );
               if ( name.length( ) > 0 )
               {
                   contextParams.put( name, value );
               }
           }

        }

        return contextParams;
    }

 
    /**
     * Arrays are checked by their component type, so int[] passes but int[][] does not, because
     * its component int[] is not listed; char and byte are not listed either.
     */
    private boolean isValidDataType( Class<?> dataType ) throws DamiaException
    {
        boolean isValid = false;
        Class<?> pType = dataType;
        if ( dataType.isArray() )
        {
            pType = dataType.getComponentType();
        }

        if ( pType.equals(short.class) ||  pType.equals(int.class) || pType.equals(long.class) ||
             pType.equals(float.class) || pType.equals(double.class) || pType.equals(boolean.class) ||
             pType.equals(Short.class) || pType.equals(Integer.class) || pType.equals(Long.class) ||
             pType.equals(Float.class) || pType.equals(Double.class) || pType.equals(String.class) ||
             pType.equals(Node.class) || pType.equals(Date.class) || pType.equals(BigInteger.class) ||
             pType.equals(BigDecimal.class) || pType.equals(void.class) || pType.equals(Object.class) ||
             pType.equals(Boolean.class) )
        {
            isValid = true;
        }

        return isValid;
    }


    // INNER CLASSES

    class UdfInputParamImpl implements UdfInputParam
    {
        String name;
        String defaultValue;
        /**
         * Placeholder type until resolveUdfJavaMethod copies a method parameter's type name, such
         * as "int" or "java.lang.String".
         */
        String dataType = "java.lang.String";
        boolean isRequired = true;

        UdfInputParamImpl( String name, String defaultValue, boolean isRequired )
        {
           this.name = name;
           this.defaultValue = defaultValue;
           this.isRequired = isRequired;
        }

        void setIsRequired ( boolean value )
        {
            isRequired = value;
        }

        void setDataType( String type )
        {
            dataType = type;
        }

        public String getDataType( )
        {
            return dataType;
        }

        public String getDefaultValue( )
        {
            return defaultValue;
        }


        public String getName( )
        {
            return name;
        }

        
        public boolean isRequired( )
        {
            return isRequired;
        }


    }


    // METHOD PARAMETER CLASS

    /*
     * Inner class for saving information about a
     * parameter of a method of a UDF java class
     */
    class MethodParam
    {
        private Class<?> classType;
        /**
         * For arrays this is the element type name, e.g. "java.lang.String" for String[].
         */
        private String typeName;  // may not be valid loadable class name!!
        private boolean isArray = false;
        private boolean isVarArg = false;
        
        /**
         * Built from XML; the Class is resolved immediately, so an unknown type name throws from
         * the constructor.
         */
        MethodParam( String type, boolean isArray ) throws DamiaException
        {
           this.typeName = type;
           this.isArray = isArray;
           classType = initParamClassType();
        }


        /**
         * Built by reflection. For String[] it stores isArray true and typeName
         * "java.lang.String", which is the name that later becomes the input's data type.
         */
        MethodParam( Class<?> type ) throws DamiaException
        {
           if ( !UdfDescriptor.this.isValidDataType(type) )
           {
              throw new DamiaException( "CDHEN4104E.udf.invalid_method_param_type",
                                        new String[] {type.getName()} );
           }
           isArray = type.isArray();
           if ( isArray )
           {
              typeName = type.getComponentType().getName();
           }
           else
           {
              typeName = type.getName();
           }
           classType = type;
        } 

        

        void setIsVarArg( boolean isVarArg )
        {
            this.isVarArg = isVarArg;
        }


        /**
         * Primitive names are matched bare or with a "java.lang." prefix, e.g. "int" and
         * "java.lang.int" both give int.class. Wrapper classes such as Integer are not matched,
         * and at most one array dimension is produced.
         */
        Class<?> initParamClassType() throws DamiaException
        {
            Class<?> paramType = null;
            if ( typeName.equals( "java.lang.int" ) || typeName.equals( "int" ) )
            {
                paramType = isArray?int[].class:int.class;
            } 
            else if ( typeName.equals( "java.lang.long" ) || typeName.equals( "long" ) )
            {
                paramType = isArray?long[].class:long.class;
            }
            else if ( typeName.equals( "java.lang.short" ) || typeName.equals( "short" ) )
            {
                paramType = isArray?short[].class:short.class;
            }
            else if ( typeName.equals( "java.lang.float" ) || typeName.equals( "float" ) )
            {
                paramType = isArray?float[].class:float.class;
            }
            else if ( typeName.equals( "java.lang.double" ) || typeName.equals( "double" ) )
            {
                paramType = isArray?double[].class:double.class;
            }
            else if ( typeName.equals( "java.lang.String" ) || typeName.equals( "String" ) )
            {
                paramType = isArray?String[].class:String.class;
            } 
            else if ( typeName.equals( "java.lang.char" ) || typeName.equals( "char" ) )
            {
                paramType = isArray?char[].class:char.class;
            }
            else if ( typeName.equals( "java.lang.boolean" ) || typeName.equals( "boolean" ) )
            {
                paramType = isArray?boolean[].class:boolean.class;
            }
            else if ( typeName.equals( "org.w3c.dom.Node" ) )
            {
                paramType = isArray?Node[].class:Node.class;
            }
            else if ( typeName.equals( "java.util.Date" ) )
            {
                paramType = isArray?Date[].class:Date.class;
            }
            else if ( typeName.equals( "java.math.BigDecimal" ) )
            {
                paramType = isArray?BigDecimal[].class:BigDecimal.class;
            }
            else if ( typeName.equals( "java.math.BigInteger" ) )
            {
                paramType = isArray?BigInteger[].class:BigInteger.class;
            }
            else
            {
                throw new DamiaException("CDHEN4104E.udf.invalid_method_param_type", new String[]{typeName});
            }

            return paramType;
        }


        Class<?> getParamClassType()
        {
            return classType;
        }


        String getDataType()
        {
            return typeName;
        }


        boolean isArray()
        {
            return isArray;
        }

        boolean isVarArg()
        {
            return isVarArg;
        }
    }

}
