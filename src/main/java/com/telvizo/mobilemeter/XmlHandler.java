/*
 * Builds an in-memory configuration for handheld meters from the bundled asset "handhelddmm.xml",
 * read once with SAX when the object is constructed. Three independent trees come out of one pass:
 * per-model settings (rotary positions, channel modes, ranges), a General table of function
 * symbols and voice strings per unit, and range-resolution tables of functions with coded ranges.
 * startElement creates the current object and fills it from attributes, and endElement attaches
 * each finished child to its open parent. The public lookups then scan these lists in document
 * order and return the first match, or an empty string or a default object when nothing matches.
 */
package com.telvizo.mobilemeter;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XmlHandler extends DefaultHandler	
{		
	private static final String TAG = "XmlHandler";	
	/**
	 * Gates the debug logging in the constructor and in getRangeResolution.
	 */
	private static final boolean D=true;
	
	/**
	 * One meter model; its rotaryPosition list is replaced at the closing Model tag by the list
	 * collected while the model was open.
	 */
	class Model{
		String number = null;
		String name = null;
		String rangeFormat = null;
		String identCommand = null;
		
		List<RotaryPosition> rotaryPosition = new ArrayList<RotaryPosition>();
	}
	
	class RotaryPosition{
		String position = null;
		String function = null;
		
		List<Mode> mode = new ArrayList<Mode>();
	}
	
	class Mode{
		String channel = null;
		String mode = null;
		
		List<ModeRange> modeRange = new ArrayList<ModeRange>();
	}
	
	class ModeRange{
		String value = null;
		String base = null;
		String scpi = null;
	}
	
	class General{
		String name = null;
		
		List<FunctionGeneral> functiongeneral = new ArrayList<FunctionGeneral>();
	}
	
	class FunctionGeneral{
		String conf = null;
		String name = null;
		
		List<ModeGeneral> mode = new ArrayList<ModeGeneral>();
	}
	
	class ModeGeneral{
		String mode = null;
		String symbol = null;
		
		List<RangeFunction> range = new ArrayList<RangeFunction>();
	}
	
	class RangeFunction{
		String unit = null;
		String voice = null;
	}
	
	/**
	 * Elements currently being built; a null value means no such element is open, and the parse
	 * callbacks use that to decide which tree an element belongs to.
	 */
	private Model model;
	private RotaryPosition rotaryPosition;
	private Mode mode;
	private ModeRange modeRange;
	private General general, generalLoading;
	private FunctionGeneral functiongeneral;	
	private ModeGeneral modegeneral;	
	private RangeFunction rangefunction;	
	
	/**
	 * modelList holds finished models; the other three are pending child lists for the open
	 * parent, handed to that parent when it closes and then replaced with new lists, so each
	 * parent keeps its own list.
	 */
	private	List<Model> modelList = new ArrayList<Model>();
	private	List<RotaryPosition> rotaryPositionList = new ArrayList<RotaryPosition>();
	private List<Mode> modeList = new ArrayList<Mode>();
	private List<ModeRange> modeRangeList = new ArrayList<ModeRange>();

	class RangeResolution{	
		String type = null;		
		
		List<Function> function = new ArrayList<Function>();
	}
	private RangeResolution rangeResolution;
	/**
	 * Completed range-resolution tables in document order; functionList and rangeDataList below
	 * collect the children of the open table and function in the same way.
	 */
	private List<RangeResolution> rangeResolutionList = new ArrayList<RangeResolution>();

	class Function{
		String name = null;
		String unit = null;
		
		List<FunctionRange> ranges = new ArrayList<FunctionRange>();
	}
	private Function function;
	private List<Function> functionList = new ArrayList<Function>();

	class FunctionRange {		
		String function = null;
		String code = null;
		String value = null;
		String base = null;
		String unit = null;		
		String multiplier = null;
		String resolution = null;
		}	
	private FunctionRange rangeData;
	private List<FunctionRange> rangeDataList = new ArrayList<FunctionRange>();
		
	private SAXParserFactory spf;	
	private SAXParser sp;	
	private XMLReader xr;	
	private InputSource is;	
	
	/**
	 * Parsing runs to completion inside the constructor, so the lists are filled once it returns;
	 * on any exception, whatever was parsed before the failure is kept, and the error is logged
	 * and shown as a short Toast.
	 */
	public XmlHandler(Context context)	
	{	
		try{		
			//creating the parser factories etc.		
			spf = SAXParserFactory.newInstance();		
			// localName is filled only by a namespace-aware parser
			spf.setNamespaceAware(true);
			sp = spf.newSAXParser();		
			xr = sp.getXMLReader();		
			//creating the inputsource		
			is = new InputSource(context.getAssets().open("handhelddmm.xml"));		
	
			// Routes the parser callbacks to startElement and endElement in this class.
			xr.setContentHandler(this);	
			xr.parse(is);		
		}		
		catch(Exception e){		
			if(D) Log.d(TAG,"exception throw during constructor of XmlHandler",e);		

			String ExceptionStr = "XML Parsing Exception = " + e;    
			Toast popup = Toast.makeText(context, ExceptionStr, Toast.LENGTH_SHORT);    
			popup.show();    			
		}		
	}		
			
	@Override		
	public void startElement(String uri, String localName, String qName, Attributes attr) 
	{		
		// Three separate blocks run for every element, so shared names such as Function, Mode and
		// Range are routed by which parent is open (generalLoading, rangeResolution or model), not
		// by the name alone.
		if (localName.equals("General")){	
			generalLoading = new General();
			generalLoading.name = localName;
		}	
		else if (generalLoading != null){
			if (localName.equals("Function")){	
				functiongeneral = new FunctionGeneral();
				functiongeneral.name = attr.getValue("Name");
				functiongeneral.conf = attr.getValue("Conf");
			}	
			else if (functiongeneral != null){
				if (localName.equals("Mode")){
					modegeneral = new ModeGeneral();
					modegeneral.mode = attr.getValue("Mode");
					modegeneral.symbol = attr.getValue("Symbol");
				}	
				else if (modegeneral != null){
					if (localName.equals("Range")){	
						rangefunction = new RangeFunction();
						rangefunction.unit = attr.getValue("Unit");	
						rangefunction.voice = attr.getValue("Voice");
					}	
				}
			}
		}
	
		// Any of these six names opens a table whose type is the element name itself, the string
		// that getUnitFromConfig and getRangeFromConfig later match against.
		if (localName.equals("RangeResolution")||	
			localName.equals("RangeResolutionForU1271")||	
			localName.equals("RangeResolutionForBumblebee")||	
			localName.equals("RangeResolutionForOldDevices")||	
			localName.equals("RangeResolutionForJellyfish")||	
			localName.equals("RangeResolutionForSwordfish")){	
			rangeResolution = new RangeResolution();	
			rangeResolution.type = localName;
		}	
		else if (rangeResolution != null){	
			if (localName.equals("Function")){
				function = new Function();
				function.name = attr.getValue("Name");
				function.unit = attr.getValue("Unit");
			}
			else if (localName.equals("Range")){
				rangeData = new FunctionRange();
				rangeData.code = attr.getValue("Code");
				rangeData.value = attr.getValue("Value");
				rangeData.base = attr.getValue("Base");
				rangeData.unit = attr.getValue("Unit");
				rangeData.multiplier = attr.getValue("Multiplier");
				rangeData.resolution = attr.getValue("Resolution");
			}	
		}
			
		if (localName.equals("Model")){		
			model = new Model();		
			model.number = attr.getValue("Number");		
			model.name = attr.getValue("Name");	
		}	
		else if (model != null){		
			// RangeFormat and IdentCommand set scalar fields on the open model instead of creating
			// children.
			if (localName.equals("RangeFormat")){		
				model.rangeFormat = attr.getValue("Type");		
			}
			else if (localName.equals("IdentCommand")){		
				model.identCommand = attr.getValue("Scpi");		
			}
			else if (localName.equals("RotaryPosition")){		
				rotaryPosition = new RotaryPosition();		
				rotaryPosition.position = attr.getValue("Position");		
				rotaryPosition.function = attr.getValue("Function");		
			}	
			else if (localName.equals("Mode")){		
				mode = new Mode();		
				mode.channel = attr.getValue("Channel");		
				mode.mode = attr.getValue("Mode");		
			}	
			else if (localName.equals("Range")){		
				modeRange = new ModeRange();		
				modeRange.value = attr.getValue("Value");		
				modeRange.base = attr.getValue("Base");	
				modeRange.scpi = attr.getValue("Scpi");
			}
		}	
	}	
	
	@Override		
	public void endElement(String uri, String localName,String qName)		
	{		
		// In the General tree, a closing tag adds the child to its parent and clears the child
		// pointer, so a later Range or Mode that is not inside its parent is not attached again.
		if (generalLoading != null){	
			if (modegeneral != null){	
				if (localName.equals("Range")){	
					modegeneral.range.add(rangefunction);	
					rangefunction = null;	
				}	
			}	
		
			if (functiongeneral != null){	
				if (localName.equals("Mode")){	
					functiongeneral.mode.add(modegeneral);
					modegeneral = null;
				}
			}
		
			if (localName.equals("Function")){
				generalLoading.functiongeneral.add(functiongeneral);
				functiongeneral = null;	
			}	
		
			if (localName.equals("General")){	
				// The General tree becomes visible to the lookups only once its closing tag is
				// seen.
				general = generalLoading;
				generalLoading = null;	
			}
		}

		if (rangeResolution != null){	
			if (localName.equals("RangeResolution")||	
				localName.equals("RangeResolutionForU1271")||
				localName.equals("RangeResolutionForBumblebee")||	
				localName.equals("RangeResolutionForOldDevices")||	
				localName.equals("RangeResolutionForJellyfish")||	
				localName.equals("RangeResolutionForSwordfish")){	
			
				// The table takes the functions collected while it was open, and a new list starts
				// for the next table.
				rangeResolution.function = functionList; 
				rangeResolutionList.add(rangeResolution); 
				
				functionList = new ArrayList<Function>(); 
				rangeResolution = null; 
			} 
			else if (localName.equals("Function")){ 
				// The function takes its collected ranges, and a new list starts so the next
				// function's ranges stay separate.
				function.ranges = rangeDataList; 
				functionList.add(function); 
				
				rangeDataList = new ArrayList<FunctionRange>(); 
			}	 
			else if (localName.equals("Range")){ 
				rangeDataList.add(rangeData);
			}
		}	
	
		if (model != null){	
			// Closing tags attach children bottom-up: Range into the mode's pending list, Mode
			// into the rotary position's, RotaryPosition into the model's.
			if (localName.equals("Model")){		
				model.rotaryPosition = rotaryPositionList;		
				modelList.add(model);		
				rotaryPositionList = new ArrayList<RotaryPosition>();		
				model = null;		
			}	
			else if (localName.equals("RotaryPosition")){		
				rotaryPosition.mode = modeList;		
				rotaryPositionList.add(rotaryPosition);		
				modeList = new ArrayList<Mode>();		
			}
			else if (localName.equals("Mode")){		
				mode.modeRange = modeRangeList;		
				modeList.add(mode);		
				modeRangeList = new ArrayList<ModeRange>();	
			}
			else if (localName.equals("Range")){		
				modeRangeList.add(modeRange);		
			}	
		}
	}
	
	/**
	 * Returns one option per channel-matching Mode at the first matching model and rotary
	 * position. An "Auto" range is chosen when present; otherwise the mode's first range is used.
	 * Example: ranges [1, 10, Auto] give Auto at the third entry; ranges [1, 10, 100] give range 1
	 * when the loop reaches the last entry, 100. An exception returns the options collected so
	 * far.
	 */
	public List<ConfigOptions> getRotaryOptions(String modelNumber, String rotaryPosition, int modeChannel){	
		ConfigOptions configOptions = new ConfigOptions();
		List<ConfigOptions> configOptionsList = new ArrayList<ConfigOptions>();
		try{
			// only the first matching model and rotary position are used
			for (Model model: modelList){	
				if (model.number.equals(modelNumber)){	
					for (RotaryPosition rp: model.rotaryPosition){
						if (rp.position.equals(rotaryPosition)){
							configOptions.setFunction(rp.function);
							
							for (Mode mode: rp.mode){
								// The channel is compared as a decimal string, so channel 1
								// matches "1" but not "01".
								if (mode.channel.equals(Integer.toString(modeChannel))){
									configOptions.setMode(mode.mode);				
									for (ModeRange mr: mode.modeRange){
										if (mr.value.equals("Auto")){
											configOptions.setRange(mr.value);
											configOptions.setBase(mr.base);
											configOptions.setScpi(mr.scpi);
											// A separate copy is stored because configOptions is
											// reused and overwritten by later modes.
											ConfigOptions configOptions1 = new ConfigOptions();
											configOptions1.setFunction(configOptions.getFunction());
											configOptions1.setBase(configOptions.getBase());
											configOptions1.setMode(configOptions.getMode());
											configOptions1.setRange(configOptions.getRange());
											configOptions1.setScpi(configOptions.getScpi());									
											configOptionsList.add(configOptions1);
											break; // Break if get Auto. (Don't care other option)
										}else if (mode.modeRange.get(mode.modeRange.size()-1).equals(mr)){
											configOptions.setRange(mode.modeRange.get(0).value);
											configOptions.setBase(mode.modeRange.get(0).base);
											configOptions.setScpi(mode.modeRange.get(0).scpi);
											ConfigOptions configOptions1 = new ConfigOptions();
											configOptions1.setFunction(configOptions.getFunction());
											configOptions1.setBase(configOptions.getBase());
											configOptions1.setMode(configOptions.getMode());
											configOptions1.setRange(configOptions.getRange());
											configOptions1.setScpi(configOptions.getScpi());									
											configOptionsList.add(configOptions1);
										}
									}
								}								
							}
							// Only the first matching rotary position is searched; the break at
							// the model level likewise stops after the first model with this
							// number.
							break;
						}
					}
					break;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return configOptionsList;
	}	// End of getRotaryOptions
	
	/**
	 * Returns the voice of the first General range whose unit equals Unit exactly
	 * (case-sensitive), scanning functions, then modes, then ranges; the result is "" if none
	 * match.
	 */
	public String getVoiceUnit(String Unit)
	{		
		String sRet = ""; 	
		
		Loop1: 		
		for (FunctionGeneral item : general.functiongeneral)
		{		
			for(ModeGeneral mitem : item.mode) 
			{	
				for(RangeFunction ritem : mitem.range){	
					if (ritem.unit.equals(Unit))
					{	
						sRet = ritem.voice;
						break Loop1;	
					}	
				}
			}	
		}
		return sRet;			
	}
	
	/**
	 * Function names other than cont, cond, temp and hrat that are longer than three characters
	 * are cut to their first three, so "VOLT" compares as "VOL". The result is the symbol of the
	 * first Conf and mode pair that matches, ignoring case, and "" if none match.
	 */
	public String getFunctionImg(String function, String mode){	
		String sRet = "";	
		if (!(function.equalsIgnoreCase("cont") ||
			function.equalsIgnoreCase("cond") ||
			function.equalsIgnoreCase("temp") ||
			function.equalsIgnoreCase("hrat")) && 
			function.length() > 3) 
		{	
			function = function.substring(0, 3);
		}	
		Loop1: for (FunctionGeneral item : general.functiongeneral){	
			if (item.conf.equalsIgnoreCase(function)){	
				for (ModeGeneral mitem : item.mode)	{
					if (mitem.mode.equalsIgnoreCase(mode)){	
						sRet = mitem.symbol;
						break Loop1;	
					}	
				
				}	
			}
		}	
		return sRet;	
	}
	
	/**
	 * Returns the IdentCommand Scpi value of the first model with this number, which stays null if
	 * that model had no IdentCommand element, and "" if no model matches.
	 */
	public String getIdent(String modelNumber){
		String sRet = "";
		Iterator<Model> iterModel;			
		iterModel = modelList.iterator();
						
		while (iterModel.hasNext()){
			Model modelItem = iterModel.next();
			if (modelItem.number.equals(modelNumber)){
				sRet = modelItem.identCommand;
				break;
			}
		}
		return sRet;
	}

	/**
	 * Returns the RangeFormat Type of the first model with this number; when no model matches, it
	 * logs this and returns "".
	 */
	public String getRangeResolution(String modelNumber){
		String sRet = ""; 	
		Iterator<Model> iterModel;	
		boolean found = false;
		
		iterModel = modelList.iterator();		
		while ((iterModel.hasNext()) && (found != true))
		{		
			Model modelItem = iterModel.next();
			
			if (modelItem.number.equals(modelNumber))
			{
				sRet = modelItem.rangeFormat;
				found = true;
			}
		}

		// found is set only when a model number matched, so a missing model always takes this
		// branch.
		if ((found != true) || sRet == ""){
			if(D) Log.d(TAG,"failed to get the range format from model number " + modelNumber);
			sRet = "";
		}

		return sRet;
	}
	
	/**
	 * Returns the Function attribute of the first matching rotary position within the first
	 * matching model, or "" when either is absent or an exception occurs.
	 */
	public String getFunctionName(String modelNumber, String rotaryPosition){
		String sRet = ""; 	
		Iterator<Model> iterModel;			
		Iterator<RotaryPosition> iterRotaryPosition;	
		
		try{
			iterModel = modelList.iterator();	
			
			while (iterModel.hasNext())
			{	
				Model modelItem = iterModel.next();
				if (modelItem.number.equals(modelNumber))
				{
					iterRotaryPosition = modelItem.rotaryPosition.iterator();	
					while (iterRotaryPosition.hasNext())
					{		
						RotaryPosition rp = iterRotaryPosition.next();
						if (rp.position.equals(rotaryPosition)){
							sRet = rp.function;
							break;
						}
					}			
					break;	
				}	
			}
		}catch(Exception e){
			e.printStackTrace();
			sRet = "";
		}
		
		return sRet;
	}
	
	/**
	 * Only the first table whose type matches is searched, and the unit of the first function with
	 * this exact name is returned, or "" if none.
	 */
	public String getUnitFromConfig(String rangeResolution, String functionName){
		String sRet = "";
		Iterator<Function> iterFunction; 

		Iterator<RangeResolution> iterRangeResolution;	
		
		iterRangeResolution = rangeResolutionList.iterator();		
		while (iterRangeResolution.hasNext())
		{		
			RangeResolution rr = iterRangeResolution.next();
			if (rr.type.equals(rangeResolution))
			{
				iterFunction = rr.function.iterator();	
				while (iterFunction.hasNext())		
				{		
					Function f = iterFunction.next();
					if (f.name.equals(functionName)){
						sRet = f.unit;		
						break;	
					}
				}
				break;
				
			}
		}
		
		return sRet;
	}
	
	/**
	 * Looks up the first table of this type, then each function with this name, and copies the
	 * first range whose code equals rangeCode numerically. A Range built with the no-argument
	 * constructor comes back unchanged when nothing matches.
	 */
	public Range getRangeFromConfig(String rangeResolution, String functionName, String rangeCode)
	{
		Range range = new Range();
		
		Iterator<RangeResolution> iterRangeResolution;	
		iterRangeResolution = rangeResolutionList.iterator();
		Loop1:		
		while (iterRangeResolution.hasNext()) 
		{	
			RangeResolution rr = iterRangeResolution.next();
			if (rr.type.equals(rangeResolution))
			{	
				// It is found one rangeResolution out of the loop is definetely enough because there is no reason to check other rangeResolution
				//	which has different rangeResolution				
				Iterator<Function> iterFunction;
				iterFunction = rr.function.iterator();	
				while (iterFunction.hasNext())
				{	
					Function f = iterFunction.next();
					if (f.name.equals(functionName)){			
						Iterator<FunctionRange> iterRange;		
						iterRange = f.ranges.iterator();		
						while (iterRange.hasNext()) 		
						{		
							FunctionRange fr = iterRange.next();
							// Codes are compared as numbers, so "1", "1.0" and "01" match one
							// another; a string that BigDecimal cannot parse throws
							// NumberFormatException out of this method.
							BigDecimal bdCode = new BigDecimal(fr.code);
							 
							BigDecimal rangeCodeFromRanging = new BigDecimal(rangeCode);
							 
							double dCode = bdCode.doubleValue();
							double rangeCodeFromRangingInDouble = rangeCodeFromRanging.doubleValue();
							
							if (dCode == rangeCodeFromRangingInDouble){
								String temp;
								// Missing attributes become "" so the Range setters never receive
								// null.
								temp = fr.value == null ? "" : fr.value;
								range.setValue(temp);
								temp = fr.base == null ? "" : fr.base;
								range.setBase(temp);
								temp = fr.unit == null ? "" : fr.unit;
								range.setUnit(temp);
								temp = fr.multiplier == null ? "" : fr.multiplier;
								range.setMultiplier(temp);
								temp = fr.resolution == null ? "" : fr.resolution;
								range.setResolution(temp);
								break Loop1;	
							}
						}		
					}
				}
				break; // break because it is the right RangeResolution found. (Ie Fix range/Auto ranger/Low resolution). It is no reason to search other RangeResolution
			}	
		}	
		
		return range;
	}
}
