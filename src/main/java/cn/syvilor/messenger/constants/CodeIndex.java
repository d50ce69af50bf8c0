/*
 * Maps each command code string to its position in codeNames, so callers can work with an int
 * instead of a string. populateIndex must fill the table before getCodeIndex is called.
 */
package cn.syvilor.messenger.constants;

import java.util.Hashtable;

/****
 * 索引表
 */
public final class CodeIndex 
{	
	static Hashtable indexTable = new Hashtable();
	public static final String codeNames[] = {"AQGW",//0
		"RCS",//1
		"RCR",//2
		"AAP",//3
		"RBIN", //4
		"AEG",  //5
		"APS",//6
		"AP", //7
		"ACC",//8
		"RCC", //9
		"ADC",//10
		"RCN",//11
		"RTE",//12
		"ASI",//13
		"ASM",//14
		"AOM",//15
		"ASB",//16
		"RRM",//17
		"ROF",//18
		"RPN", //19
		"RRI", //20
		"RRB",//21
		"ACM",//22
		"RLO",//23
		"RAT",//24
		"AES",//25
		"ACPI", //26
		"RPA",//27
		"ROA",//28
		"RRV",//29
		"RNS",//30
		"AOI",//31
		"ROC",//32
		"AOT",//33
		"ASV",//34
		"ROT",//35
		"ACI", //36
		"ABC",//37
		"ABIN",//38
		"RRN",//39
		"ACA",//40
		"AGA",//41
		"AEGCMN",//42
		"AEGWS",  //43
		"AASI",//44
		"RSIC",//45
		"ROCR",//46
		"RNCS",//47
		"ANNS",//48
		"RNNR",//49
		"ASPS",//50
		"AEJ",//51
	};

	public static int getCodeIndex(String code){
		int key=52;
		try{
			// An unknown code, or any lookup before populateIndex has run, gets null from the
			// table. Unboxing that null throws NullPointerException, so 52 is returned, one past
			// the last real index 51.
			key= (Integer)CodeIndex.indexTable.get(code);
		}catch(NullPointerException e){
			e.printStackTrace();
			return 52;
		}
		return key;
	}
	

	/**
	 * 加载命令索引表
	 *
	 */
	static public void populateIndex(){
		// The array position becomes the index, so reordering or inserting names changes the
		// number every existing code maps to.
		for(int i=0;i<CodeIndex.codeNames.length;i++){
			indexTable.put(codeNames[i], new Integer(i));
		}	
	}
	
}
