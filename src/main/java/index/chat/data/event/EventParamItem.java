/*
 * One typed reference from an event's PARAM array, filled in by Event.
 */
package index.chat.data.event;

public class EventParamItem {
	SOType soType;
	Object id;
}
