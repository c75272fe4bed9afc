package com.ibm.damia.runtime.operators.expr;

import com.ibm.damia.DamiaConstants;
import com.ibm.damia.DamiaException;
import com.ibm.damia.runtime.datamodel.DamiaAtomic;
import com.ibm.damia.runtime.datamodel.DamiaBoolean;
import com.ibm.damia.runtime.datamodel.DamiaDateTime;
import com.ibm.damia.runtime.datamodel.DamiaDecimal;
import com.ibm.damia.runtime.datamodel.DamiaDouble;
import com.ibm.damia.runtime.datamodel.DamiaFloat;
import com.ibm.damia.runtime.datamodel.DamiaInteger;
import com.ibm.damia.runtime.datamodel.DamiaItem;
import com.ibm.damia.runtime.datamodel.DamiaSequence;
import com.ibm.damia.runtime.datamodel.DamiaString;
import com.ibm.damia.runtime.datamodel.DamiaUntypedAtomic;
import com.ibm.damia.udf.UdfManager;
import com.ibm.damia.udf.UdfPackageDescriptor;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

import org.w3c.dom.Node;

/**
 * Calls a Java method of a UDF package by reflection. Each input sequence is converted to a Java
 * argument, and the return value is converted back to sequence items. init must run before invoke,
 * and close returns the instance to the package.
 */
public class UserDefinedFunction extends DamiaFunction {

	private String udfName;

	private String pkgName;

	boolean isInitialized = false;

	boolean isClosed = false;

	Method udfMethod;

	Object udfInstance;

	boolean isVarArgs = false;

	Class<?>[] argTypes;

	Class<?> retType;

	UdfPackageDescriptor pkgDesc;
	
	UdfManager um;

	private ClassLoader udfclassLoader;

	public UserDefinedFunction(String udfName, String pkgName) {
		this.udfName = udfName;
		this.pkgName = pkgName;
	}

	@Override
	public void close() {
		// isClosed is only set once a descriptor was held. Closing before init therefore leaves it
		// false, and a second close after a successful one does nothing, so the instance is
		// released once.
		if (!this.isClosed) {
			// now returning the instance of the method to the pool and then
			// releasing the package descriptor
			if (this.pkgDesc != null) {
				pkgDesc.releaseInstance(udfInstance);
				// Dropping the descriptor makes a repeated close a no-op.
				this.pkgDesc = null;
				this.isClosed = true;
			}
		}
	}

	public void init(FunctionContext context) throws DamiaException {
		
		um = context.exeContext.getUdfManager();
		
		this.pkgDesc = um.getUdfPackageDescriptorInUse(this.pkgName);

		// This stays true until every reflective lookup succeeds, so the finally block releases
		// the pooled instance on any failure.
		boolean error = true;
		
		if(this.pkgDesc != null){
			try {
				this.udfMethod = this.pkgDesc.getMethod(this.udfName);
				
				this.udfInstance = this.pkgDesc.getInstance(this.udfMethod, this.udfName, context.exeContext);
				
				this.argTypes = this.udfMethod.getParameterTypes();

				this.retType = this.udfMethod.getReturnType();

				this.isVarArgs = this.udfMethod.isVarArgs();
				
				// The loader is kept so that each call runs with the UDF's own loader as the
				// thread context loader.
				this.udfclassLoader = this.udfInstance.getClass().getClassLoader();

				error = false;

			} catch (DamiaException de){
				throw de;
			} catch (Throwable t) {
				throw new DamiaException("CDHEN4100E.udf.runtime_error", t);
			} finally {
				if (error) {
					this.close();
				}
			}
		}else{
			// The package must already be in use with the UDF manager.
			throw new DamiaException("CDHEN4101E.udf.package_not_found", new String[]{this.udfName, this.pkgName});
		}
	}

	@Override
	public DamiaSequence invoke(FunctionContext context, String seqname, DamiaSequence[] inputseq) throws DamiaException {
		// A null return from the UDF leaves this sequence empty.
		DamiaSequence outseq = DamiaSequence.createEmptySequence(seqname);

		// convert DamiaSequence Input parameter values into Java type

		try {
			Object[] argValues = convertDamiaToJaveTypeValues(this.argTypes, inputseq, this.isVarArgs);
			
			Object retVal = this.invokeUdfMethod(this.udfMethod, this.udfInstance , argValues);

			// Insert Java Return value into the output sequence
			convertJavaTypeToDamiaTypeValues(retVal, retType, outseq);
		} catch(DamiaException de){
			throw de;
		} catch (Throwable e) {
			throw new DamiaException("CDHEN4100E.udf.runtime_error", e);
		}
		
		return outseq;
	}

	/**
	 * 
	 * @param pTypes
	 * @param seq
	 * @param isVarArg
	 * @return
	 * @throws Exception 
	 */
	Object[] convertDamiaToJaveTypeValues(Class<?>[] pTypes, DamiaSequence[] seq, boolean isVarArg)
			throws DamiaException, Exception {

		int noInputArgs = 0;
		if (seq != null) {
			noInputArgs = seq.length;
		}

		int noMethodArgs = 0;
		if (pTypes != null) {
			noMethodArgs = pTypes.length;
		}

		// validate number of arguments in the input
		if (isVarArg) {
			// With varargs, every fixed parameter must be supplied and the vararg may get nothing.
			// For example, a method (String, int...) called with one sequence receives an empty
			// int array.
			if (noInputArgs < (noMethodArgs - 1)) {
				throw new DamiaException("CDHEN4103E.udf.invalid_no_of_args", new String[] {
						String.valueOf(noInputArgs), String.valueOf(noMethodArgs - 1) });
			}
		} else {
			if (noInputArgs != noMethodArgs) {
				throw new DamiaException("CDHEN4103E.udf.invalid_no_of_args", new String[] {
						String.valueOf(noInputArgs), String.valueOf(noMethodArgs) });
			}
		}
		
		//now checking that any input sequence is more than one if the corresponding method argument is not array
		int noArgsToCheck = (isVarArg) ? noMethodArgs - 1 : noMethodArgs;
		for (int i = 0; i < noArgsToCheck; i++) {
			
			// A parameter that is not an array takes exactly one item. A longer sequence is
			// rejected here rather than cut to its first item. Array parameters accept the whole
			// sequence.
			if ((!pTypes[i].isArray())  && seq[i].numItems() > 1) {
				throw new DamiaException("CDHEN2060E.expression.atomic_input",  new String[] { this.udfName});
			}
		}

		//now checking that each input sequence mapped to the vararg holds at most one item
		if(isVarArg){
			// Each sequence mapped onto the vararg becomes one array element, so each may hold at
			// most one item, even when the vararg component type is itself an array.
			for (int i = noMethodArgs - 1; i < noInputArgs; i++) {
				
				if (seq[i].numItems() > 1) {
					throw new DamiaException("CDHEN2060E.expression.atomic_input",  new String[] { this.udfName});
				}
			}
		}

		// now starts validating the input sequence types to java types.
		Object[] javaTypedValue = new Object[noMethodArgs];

		int pos = 0;
		// All parameters but the last are converted one to one. The last is handled below so that
		// a vararg can collect every remaining sequence.
		for (; pos < noMethodArgs - 1; pos++) {
			javaTypedValue[pos] = convertDamiaToJaveTypeValue(pTypes[pos], seq, pos);
		}

		// now processing the last parameter of the method argument list that
		// can be an vararg
		if (noMethodArgs > 0) {
			if (isVarArg) {
				javaTypedValue[pos] = getVarArgument(pTypes[pos], seq, pos);
			} else {
				javaTypedValue[pos] = convertDamiaToJaveTypeValue(pTypes[pos], seq, pos);
			}
		}

		return javaTypedValue;
	}

	/**
	 * This method takes an input Damia Sequence and the input parameter java type and returns the
	 * corresponding value retrieved from the input sequence.
	 * 
	 * Input Java types tried to convert are: [short|Short], [int|Integer], [long|Long], [float|Float], [double|Double], [Boolean|boolean],
	 * String, org.w3c.dom.Node, Date, [BigInteger|BigDecimal], Object and arrays
	 * 
	 * It gets the next corresponding Java value from the input sequence, if no value found then if the input java type is primitive type (int, long..) then
	 * this function uses the corresponding default value as input argument.
	 * 
	 * @param pType
	 * @param seq
	 * @param itemIdx
	 * @return
	 * @throws Exception 
	 */
	@SuppressWarnings("unused")
	Object convertDamiaToJaveTypeValue(Class<?> pType, DamiaSequence[] seq, int itemIdx) throws DamiaException, Exception {

		Object retValue = null;

		// check the java types and retrieve the corresponding value from the input sequence
		if (pType.equals(short.class) || pType.equals(Short.class)) {
			DamiaInteger value = getIntegerArgument(seq, itemIdx);
			if (value == null) {
				// Reflection cannot pass null to a primitive parameter. A missing value therefore
				// becomes zero or false for primitive types, while wrapper types receive null. The
				// other numeric branches follow the same rule.
				if(pType.equals(short.class)){
					retValue = new Short((short) 0);
				}
			} else {
				// Narrowing keeps only the low bits and does no range check. For example, 70000
				// becomes 4464.
				retValue = new Short(value.toBigInt().shortValue());
			}
		} else

		if (pType.equals(int.class) || pType.equals(Integer.class)) {
			DamiaInteger value = getIntegerArgument(seq, itemIdx);
			if (value == null) {
				if(pType.equals(int.class)){
					retValue = new Integer(0);
				}
			} else {
				retValue = new Integer(value.toBigInt().intValue());
			}
		} else

		if (pType.equals(long.class) || pType.equals(Long.class)) {
			DamiaInteger value = getIntegerArgument(seq, itemIdx);
			if (value == null) {
				if(pType.equals(long.class)){
					retValue = new Long(0L);
				}
			} else {
				retValue = new Long(value.toBigInt().longValue());
			}
		} else

		if (pType.equals(float.class) || pType.equals(Float.class)) {
			DamiaDouble value = getNumericArgument(seq, itemIdx);
			if (value == null) {
				if(pType.equals(float.class)){
					retValue = new Float(0.0f);
				}
			} else {
				retValue = new Float(value.toFloat());
			}
		} else

		if (pType.equals(double.class) || pType.equals(Double.class)) {
			DamiaDouble value = getNumericArgument(seq, itemIdx);
			if (value == null) {
				if(pType.equals(double.class)){
					retValue = new Double(0.0d);
				}
			} else {
				retValue = new Double(value.toDouble());
			}
		} else

		if (pType.equals(boolean.class) || pType.equals(Boolean.class)) {
			DamiaBoolean value = getBoolArgument(seq, itemIdx);
			if (value == null) {
				if(pType.equals(boolean.class)){
					retValue = new Boolean(false);
				}
			} else {
				retValue = new Boolean(value.toBoolean());
			}
		} else

		if (pType.equals(String.class)) {
			DamiaString value = getStringArgument(seq, itemIdx);
			if (value != null) {
				retValue = value.toString();
			}
		} else

		if (pType.equals(Node.class)) {
			retValue = getNodeArgument(seq, itemIdx, 0);
		} else

		if (pType.equals(Date.class)) {
			DamiaDateTime value = getDateTimeArg(seq, itemIdx);
			if (value != null) {
				retValue = value.toDate();
			}
		} else

		if (pType.equals(BigInteger.class)) {
			DamiaInteger value = getIntegerArgument(seq, itemIdx);
			if (value != null) {
				retValue = value.toBigInt();
			}
		} else

		if (pType.equals(BigDecimal.class)) {
			DamiaDecimal value = getDecimalArgument(seq, itemIdx);
			if (value != null) {
				retValue = value.toBigDecimal();
			}
		} 
		
		// if the method parameter uses java.lang.Object
		else if (pType.equals(Object.class)) {
			// Object is checked after the specific types, so only a parameter declared exactly as
			// Object gets a value chosen from the item's data type.
			retValue = getJavaObjectUsingDamiaDataType(seq, itemIdx, 0);
		} 
		
		//Now starts processing the Input Array as method parameter 
		else if (pType.isArray()) {
			
			Class<?> arrayType = pType.getComponentType();
				
			retValue = getArrayArgument(seq, itemIdx, arrayType);
		}else {
			// Types are matched exactly. Subclasses, and types not listed such as byte or
			// Character, are rejected.
			throw new DamiaException("CDHEN4104E.udf.invalid_method_param_type",
					new String[] { pType.getName() });
		}

		return retValue;
	}

	/**
	 * This method extracts Var argument(... ) parameter list (converted to an array) from the
	 * input DamiaSequence array starting from a specific position till the last element in the
	 * input sequence array
	 * 
	 * @param pType 
	 * @param seq
	 * @param start
	 * @return
	 * @throws Exception 
	 */
	private Object getVarArgument(Class<?> pType, DamiaSequence[] seq, int start) throws DamiaException, Exception{
		
		// The array gets one element per remaining sequence. For example, five sequences starting
		// at index 2 give a three-element array, in input order.
		int noVarArgs = seq.length - start;
		
		//retrieve the component type of the varArg arrays
		Class<?> varArgType = pType.getComponentType();
		
		//allocate the varargument array
		Object varArgArray = Array.newInstance(varArgType, noVarArgs);
		
		//now get the individual parameter from each sequence in the input and add it to the VarArg array
		
		int index = 0;
		for(int i = start; i < seq.length; i++){
			// Primitive component types never receive null here, because missing values default to
			// zero or false. Array.set would reject a null for a primitive array.
			Object value = convertDamiaToJaveTypeValue(varArgType, seq, i);
			
			// Add the Value to the VarArg array in the same order as available in the seq array
			Array.set(varArgArray, index, value);
			index++;
		}
		
		return varArgArray;
	}

	/**
	 * This method convertes the Java Object value retrieved as a return value from the Java method
	 * to the output DamiaSequence. If the return type is an Array then it adds multiple items in
	 * the output sequence, otherwise adds only a single item in the output sequence.
	 * 
	 * @param value
	 * @param retType
	 * @param seq
	 * @throws DamiaException
	 */
	void convertJavaTypeToDamiaTypeValues(Object value, Class<?> retType, DamiaSequence seq)
			throws DamiaException {

		// If the return value from the method is null or returned an array
		// instance of length 0 then does not change the output sequence
		// otherwise will add the output value which must be a singleton
		// instance.

		if (value != null) {

			// If the Java method returned an Array as an output then for each
			// non-null element need to add an item in the output sequence.
			if (retType.isArray()) {

				// get the array length
				int length = Array.getLength(value);

				// component type of the returned array type
				Class<?> arrayType =  retType.getComponentType();	
			
				for(int i = 0; i < length; i++){
					Object curval = Array.get(value, i);
					// Null array elements are skipped, so the output sequence can be shorter than
					// the returned array. Primitive arrays come back boxed from Array.get, which
					// the wrapper casts in createDamiaItemObject rely on.
					if(curval != null){
						DamiaItem item = createDamiaItemObject(curval, arrayType);
						seq.addItem(item);
					}
				}
			} else {
				DamiaItem item = createDamiaItemObject(value, retType);
				seq.addItem(item);
			}
		}
	}

	private DamiaItem createDamiaItemObject(Object value, Class<?> itemType) throws DamiaException{
		DamiaItem item = null;
		if (itemType.equals(short.class) || itemType.equals(Short.class)) {
			item = new DamiaItem(new DamiaInteger(((Short) value).intValue()));
		} else

		if (itemType.equals(int.class) || itemType.equals(Integer.class)) {
			item = new DamiaItem(new DamiaInteger(((Integer) value).intValue()));
		} else

		if (itemType.equals(long.class) || itemType.equals(Long.class)) {
			// Long goes through BigInteger so that values beyond int range survive.
			item = new DamiaItem(new DamiaInteger(BigInteger.valueOf(((Long) value).longValue())));
		} else

		if (itemType.equals(float.class) || itemType.equals(Float.class)) {
			item = new DamiaItem(new DamiaFloat(((Float) value).floatValue()));
		} else

		if (itemType.equals(double.class) || itemType.equals(Double.class)) {
			item = new DamiaItem(new DamiaDouble(((Double) value).doubleValue()));
		} else

		if (itemType.equals(boolean.class) || itemType.equals(Boolean.class)) {
			// The Boolean is passed on as its text, "true" or "false".
			item = new DamiaItem(DamiaBoolean.getDamiaBoolean(String.valueOf(((Boolean) value)
					.booleanValue())));
		} else

		if (itemType.equals(String.class)) {
			item = new DamiaItem(new DamiaString(((String) value)));
		} else

		if (itemType.equals(Node.class)) {
			item = new DamiaItem(((Node) value));
		} else

		if (itemType.equals(Date.class)) {
			item = new DamiaItem(new DamiaDateTime(((Date) value)));
		} else

		if (itemType.equals(BigInteger.class)) {
			item = new DamiaItem(new DamiaInteger(((BigInteger) value)));
		} else

		if (itemType.equals(BigDecimal.class)) {
			item = new DamiaItem(new DamiaDecimal(((BigDecimal) value)));
		} else 
		
		// if the method return type is java.lang.Object, use the runtime type of the value
		if (itemType.equals(Object.class)) {
			// The declared type Object is replaced by the runtime class and the method recurses
			// once. realType is never Object, so the recursion ends. An unsupported runtime class
			// is reported by its own name.
			Class<?> realType = itemType;
			if(value instanceof  Short){
				realType= Short.class;
			}else if(value instanceof  Integer){
				realType= Integer.class;
			}else if(value instanceof  Long){
				realType= Long.class;
			}else if(value instanceof Float){
				realType= Float.class;	
			}else if(value instanceof  Double){
				realType= Double.class;	
			}else if(value instanceof  String){
				realType= String.class;
			}else if(value instanceof  Node){
				realType= Node.class;
			}else if(value instanceof  BigInteger){
				realType= BigInteger.class;
			}else if(value instanceof  BigDecimal){
				realType= BigDecimal.class;
			}else if(value instanceof Date){
				realType= Date.class;
			}else if(value instanceof Boolean){
				realType= Boolean.class;
			}else{
				throw new DamiaException("CDHEN4105E.udf.invalid_method_return_type",
						new String[] {value.getClass().getName() });
			}
			return createDamiaItemObject(value, realType);
		} else{
			throw new DamiaException("CDHEN4105E.udf.invalid_method_return_type",
					new String[] { itemType.getName() });
			
		}
		return item;
	}
	
	private Object getArrayArgument(DamiaSequence[] inputseq, int seqIndex,
			Class<?> arrayType) throws DamiaException {

		Object outArray = null;
		DamiaSequence seq = getAtomicSeq(inputseq, seqIndex);
		// A missing or empty sequence yields a null array, not an empty one.
		if (null == seq) {
			return null;
		} else {
			int noItems = seq.numItems();
			if (noItems == 0) {
				return null;
			}
			outArray = Array.newInstance(arrayType, noItems);

			for (int i = 0; i < noItems; i++) {
				// Every item must hold an atomic value; otherwise this cast throws, and invoke
				// reports it as a runtime UDF error.
				DamiaAtomic val = (DamiaAtomic) seq.getItem(i).getItemValue();

				if (arrayType.equals(short.class) || arrayType.equals(Short.class)) {

					short value = DamiaInteger.Cast(val).toBigInt().shortValue();
					if (arrayType.equals(short.class)) {
						Array.setShort(outArray, i, value);
					} else {
						Array.set(outArray, i, new Short(value));
					}
				} else

				if (arrayType.equals(int.class) || arrayType.equals(Integer.class)) {

					int value = DamiaInteger.Cast(val).toBigInt().intValue();
					if (arrayType.equals(int.class)) {
						Array.setInt(outArray, i, value);
					} else {
						Array.set(outArray, i, new Integer(value));
					}
				} else

				if (arrayType.equals(long.class) || arrayType.equals(Long.class)) {

					long value = DamiaInteger.Cast(val).toBigInt().longValue();
					if (arrayType.equals(long.class)) {
						Array.setLong(outArray, i, value);
					} else {
						Array.set(outArray, i, new Long(value));
					}
				} else

				if (arrayType.equals(float.class) || arrayType.equals(Float.class)) {

					float value = DamiaFloat.Cast(val).toFloat();
					if (arrayType.equals(float.class)) {
						Array.setFloat(outArray, i, value);
					} else {
						Array.set(outArray, i, new Float(value));
					}
				} else

				if (arrayType.equals(double.class) || arrayType.equals(Double.class)) {

					double value = DamiaDouble.Cast(val).toDouble();
					if (arrayType.equals(double.class)) {
						Array.setDouble(outArray, i, value);
					} else {
						Array.set(outArray, i, new Double(value));
					}
				} else

				if (arrayType.equals(boolean.class) || arrayType.equals(Boolean.class)) {

					boolean value = DamiaBoolean.Cast(val).toBoolean();
					if (arrayType.equals(boolean.class)) {
						Array.setBoolean(outArray, i, value);
					} else {
						Array.set(outArray, i, new Boolean(value));
					}
				} else

				if (arrayType.equals(Node.class)) {
					// Node and Object elements are read from the input sequence by item index, not
					// from seq.
					Array.set(outArray, i, getNodeArgument(inputseq, seqIndex, i));
				} else
				
				if (arrayType.equals(String.class)) {

					Array.set(outArray, i, DamiaString.Cast(val).toString());
				} else

				if (arrayType.equals(Date.class)) {

					Date value = DamiaDateTime.Cast(val).toDate();

					Array.set(outArray, i, value);
				} else

				if (arrayType.equals(BigInteger.class)) {

					Array.set(outArray, i, DamiaInteger.Cast(val).toBigInt());
				} else

				if (arrayType.equals(BigDecimal.class)) {

					Array.set(outArray, i, DamiaDecimal.Cast(val).toBigDecimal());
				} else

				// Object itself: the java object is derived from the damia data type of the item
				if (arrayType.equals(Object.class)) {
					Array.set(outArray, i, getJavaObjectUsingDamiaDataType(inputseq, seqIndex, i));
				} else {
					throw new DamiaException("CDHEN4104E.udf.invalid_method_param_type",
							new String[] { arrayType.getName() });
				}
			}
		}

		return (outArray);
	}

	private Object getJavaObjectUsingDamiaDataType(DamiaSequence[] inputseq, int i, int itemIdx) throws DamiaException{
		
		Object result = null;
		// An index past the input sequences, or an empty sequence, yields null.
		if(null == inputseq || inputseq.length <= i){
			return null;
		}
		
		// need to check the data type of the respective argument sequence and create appropriate object
		if(inputseq[i].hasItems()){
			DamiaItem item = inputseq[i].getItem(itemIdx);
		
			if(!item.isSimpleItem()){
				result = item.getNodeFromItem();
			}else{
				DamiaSequence seq = inputseq[i].atomize();
				Object itemValue = seq.getItem(itemIdx).getItemValue();
				if(itemValue instanceof DamiaAtomic){
					// The type is taken from the original item, while the value is taken from the
					// atomized sequence at the same index.
					DamiaConstants.DamiaDataTypes type = item.getDataType();
					// now create an Object instance based on the data type of the item
					if(type == DamiaConstants.DamiaDataTypes.DAMIA_INTEGER_TYPE){
						// Integers become BigInteger, not Integer or Long, so an Object parameter
						// sees the full value.
						result = ((DamiaInteger)itemValue).toBigInt();
					}else if(type == DamiaConstants.DamiaDataTypes.DAMIA_DOUBLE_TYPE){
						result = new Double(((DamiaDouble)itemValue).toDouble());
					}else if(type == DamiaConstants.DamiaDataTypes.DAMIA_FLOAT_TYPE){
						result = new Float(((DamiaFloat)itemValue).toFloat());
					}else if(type == DamiaConstants.DamiaDataTypes.DAMIA_DECIMAL_TYPE){
						result = ((DamiaDecimal)itemValue).toBigDecimal();
					}else if(type == DamiaConstants.DamiaDataTypes.DAMIA_BOOLEAN_TYPE){
						result = ((DamiaBoolean)itemValue).toBoolean();
					}else if(type == DamiaConstants.DamiaDataTypes.DAMIA_STRING_TYPE){
						result = ((DamiaString)itemValue).toString();
					}else if(type == DamiaConstants.DamiaDataTypes.DAMIA_DATE_TYPE){
						result = ((DamiaDateTime)itemValue).toDate();
					}else if(type == DamiaConstants.DamiaDataTypes.DAMIA_UNKNOWN_TYPE){
						// Untyped and any other atomic values are passed as their string form.
						result = ((DamiaUntypedAtomic)itemValue).toString();
					}else{
						result = itemValue.toString();
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * This method invokes the UDF method by setting the thread context classloader = corresponding User
	 * defined function classloader. If the function throws an exception, the underlying cause is
	 * rethrown instead of the reflection wrapper.
	 * 
	 * @param udfMethod
	 * @param udfInstance
	 * @param argValues
	 * @return
	 * @throws Throwable
	 */
	private Object invokeUdfMethod(Method udfMethod, Object udfInstance, Object[] argValues) throws Throwable{
		
		Object obj = null;
		
		// Switch the context classloader to the one where the package is loaded for the duration of the call
		Thread cThread = Thread.currentThread();
		// The caller's loader is saved before the switch and restored in finally, so it comes back
		// even when the UDF throws.
		ClassLoader savedClassloader = cThread.getContextClassLoader();
		
		try{
			cThread.setContextClassLoader(this.udfclassLoader);
			try {
				obj = udfMethod.invoke(udfInstance, argValues);	
			} catch (InvocationTargetException ite) {
				Throwable cause = ite.getCause();
				if(cause != null){
					// Unwrapping lets the UDF's own exception reach invoke instead of the
					// reflection wrapper. Without a cause, the wrapper itself is thrown.
					throw cause;
				}else{
					throw ite;
				}
			}
		}finally{
			//now coming out of the thread context classloader, so revert to the saved classloader.
			cThread.setContextClassLoader(savedClassloader);
		}
		
		return obj;
	}
}
