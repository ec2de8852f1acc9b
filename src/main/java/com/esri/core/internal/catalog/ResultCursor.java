package com.esri.core.internal.catalog;

import com.esri.core.internal.io.handler.JsonRequestHandler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A utility class that represents a cursor on some set of values. It is typically used to
 * page over the list of returned results. It do provide a method similar to the standard
 * Enumeration(hasMoreElements()) to iterate over the result. It provides special methods that allow
 * for quick paging using APIs such as nextTenElements(). It also hides the underling paging
 * by fetching the next batch transparently as need.
 *
 */
public class ResultCursor<T extends PageableResultType>  implements Enumeration<T>{
	int total = 0;
	int start =0;
	int num = 0;
	int nextStart = 0;
	int cursorPosition= 0;
	int rejected = 0;
	String url ="";
	HashMap<String,String> params = null;
	Class <T>elementClass = null;
	Filter filter = null;
	List<T> elements = new ArrayList<T>();
	Catalog catalog;

	protected ResultCursor(Catalog catalog,String url, HashMap<String,String>params,JsonParser parser,Class<T> clazz,Filter filter){
		this.elementClass = clazz;
		this.filter = filter;
		this.url = url;
		this.params = params;
		this.catalog = catalog;
		init(parser);
	}

	protected void init(JsonParser parser)   {
		try{
			parser.enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);
			while(parser.nextToken() != JsonToken.END_OBJECT){
				String currentName = parser.getCurrentName();
				parser.nextToken();
				if(currentName.equals("total")){
					total = parser.getIntValue() - rejected;
				}else if(currentName.equals("start")){
					start = parser.getIntValue();
				}else if(currentName.equals("num")){
					num = parser.getIntValue();
				}else if(currentName.equals("nextStart")){
					nextStart = parser.getIntValue();
				}else if(currentName.equals("results") || currentName.equals("relatedItems")){
					if(parser.getCurrentToken() != JsonToken.START_ARRAY)
						throw new RuntimeException("Invalid Json response..");

					// An element rejected by the filter is dropped and no longer counted in
					// total.
					while(parser.nextToken()!= JsonToken.END_ARRAY){
						T element = elementClass.newInstance();
						if(element.fromJson(parser,this.filter,catalog))
						elements.add(element);
						else{
							rejected++;
							total--;
						}
					}
				}
			}
			// No paging info: the whole result set is here, so sort it locally.
			if(start ==0 && num == 0 && nextStart == 0){
				start =0;
				total = elements.size();
				PriorityQueue<T> q= new PriorityQueue<T>(Math.max(1, total), new Comparator<T>() {
					public int compare(T o1, T o2) {
						return o1.compare(o2);
					};
				});
				for(T element:elements){
					q.add(element);
				}
				//Equalize List with Priority Queue
				for(int i=elements.size()-1;i >= 0; --i){
					elements.remove(i);
					elements.add(i,q.remove());
				}
				num =total;
				// nextStart of -1 marks the full set as loaded, so nextTenElements skips fetching.
				nextStart = -1;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}

	}
	/**
	 * Returns the number of items represented by this cursor.
	 * @return total number of items represented by this cursor.
	 */
	public int getCount(){
		return total;
	}

	/**
	 * Resets the cursor to the beginning of the set represented by this cursor. Basically
	 * the iterator will be fresh and a subsequence calls to the {@link #hasMoreElements()} and
	 * {@link #nextElement()} will yeild the same result as the first calls of the two methods.
	 */
	public void reset(){
		cursorPosition =0;
	}

	@Override
	public boolean hasMoreElements() {
		if(cursorPosition == total)
			return false;
		return true;
	}


	@Override
	public T nextElement() {
		if(cursorPosition == total)
			throw new NoSuchElementException();	
		// The next page is fetched one position before nextStart, less the rejected elements.
		// Its results are appended to elements, so list indexes match positions after filtering.
		if(cursorPosition==(nextStart-rejected-1)){
			fetchNextPage();
		}
		return elements.get(cursorPosition++);
	}


	/**
	 * A utility method tht returns the next 10 elements at the cursor.
	 * This does a best effort. i.e. If there are 12 items left at the cursor it will return 10. But
	 * if there are 9 left it would return 9 items .
	 * @return  List containing the number of items left at the cursor or 10 depending
	 * on which one is lower.
	 */
	public List<T>nextTenElements(){
		List<T> returnedList = null;
		if(cursorPosition == total)
			throw new NoSuchElementException();	
		// A fetch happens when fewer than 10 buffered elements remain after the cursor.
		if(nextStart!= -1 && elements.size()-cursorPosition<10){
			fetchNextPage();
		}
		if(cursorPosition+10<=total){
			returnedList = elements.subList(cursorPosition, cursorPosition+10);
			cursorPosition+=10;
		}else{
			returnedList= elements.subList(cursorPosition, total);
			cursorPosition=total;
		}
		return returnedList;
	}

	/**
	 * Returns the number of items that are already available in the buffer at the cursor.
	 * @return number of available items .
	 */
	public int available(){
		return elements.size();
	}

	/**
	 * Seeks to a position on the cursor.
	 * @param pos location on the cursor.
	 * @throws IndexOutOfBoundsException if the {@code pos} is outside the cursor limits. 
	 */
	public void seek(int pos)throws IndexOutOfBoundsException{
		if(pos<0 || pos>=elements.size())
			throw new IndexOutOfBoundsException("Cannot seek the cursor to the specified " +
					"position "+pos);
		this.cursorPosition = pos;
	}
	/**
	 * Returns a list of items between the start and stop of the range specified.
	 */
	public List<T>getElements(int start, int end){
		List<T> returnedElement = null;

		// Pages are fetched until index end is buffered, or until all total elements are buffered.
		while(end > elements.size()-1){
			if(elements.size()< this.total){
				int before = nextStart;
				fetchNextPage();
				if(nextStart == before)
					break;
			}
			else 
				break;
		}
		if(end<this.total)
			returnedElement= elements.subList(start, end+1);
		else returnedElement = elements.subList(start, this.total);
		return returnedElement;
	}
	public void close() {
	}
	private void  fetchNextPage() {
		try{
			// params is changed in place, so the caller's map keeps the last start value.
			params.put("start", nextStart+"");
			JsonParser parser =JsonRequestHandler.requestJson(url, params);
			init(parser);	
		}catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
}
