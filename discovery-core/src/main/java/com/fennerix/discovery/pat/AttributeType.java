/*
 * Enumerates the kinds of value a probe attribute can have, each pairing a Gremlin filter step on
 * a traversal's "it" with a Java check of a value's class. The enum methods simply delegate to the
 * filter object stored per constant.
 */
package com.fennerix.discovery.pat;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * The varieties of attribute and value (to simplify what Discovery has) that can be requested from the attribute source and
 * therefore turned into a recognizable filter in the UI
 */
public enum AttributeType {
	STRING(new AttributeTypeFilter() {
		@Override
		public String getGremlinFilterStep() {
			return ".filter{it instanceof String}";
		}
		@Override
		public boolean isCorrectClass(Object value) {
			return (value instanceof String);
		}
	}					),
	STRING_LIST(new AttributeTypeFilter() {
		@Override
		public String getGremlinFilterStep() {
			return ".filter{it instanceof Collection}";
		}
		@Override
		public boolean isCorrectClass(Object value) {
			
			// Only List or Set values pass, although the Gremlin step accepts any Collection; an
			// empty collection is rejected.
			if(!(value instanceof List) && !(value instanceof Set)) {
				return false;
			}
			
			Collection<?> col = (Collection<?>)value;

			if(col.isEmpty()) {
				return false;
			}
			// Checks at most the first four elements: the break fires after the element at index 3
			// is checked, so a non-String fifth element is not seen.
			int i = 0;
			for (Object object : col) {
				if(!(object instanceof String)) {
					return false;
				}
				if(i++ >= 3) {
					break;
				}
			}
			return true;
		}
	}					),
	NUMERIC(new AttributeTypeFilter() {
		@Override
		public String getGremlinFilterStep() {
			return ".filter{it instanceof Number}";
		}
		@Override
		public boolean isCorrectClass(Object value) {
			// Only these four boxed types pass, while the Gremlin step accepts any Number, so a
			// Short or BigDecimal passes the graph filter but not this check.
			return ((value instanceof Long) || (value instanceof Integer) || (value instanceof Double) || (value instanceof Float));
		}
	}					),
	BOOLEAN(new AttributeTypeFilter() {
		@Override
		public String getGremlinFilterStep() {
			return ".filter{it instanceof Boolean}";
		}
		@Override
		public boolean isCorrectClass(Object value) {
			return (value instanceof Boolean);
		}
	}					),
	DATE(new AttributeTypeFilter() {
		@Override
		public String getGremlinFilterStep() {
			return ".filter{it instanceof Long || it instanceof Date}";
		}
		@Override
		public boolean isCorrectClass(Object value) {
			// A date may be held as a Long or a Date, so Long values also pass the TIMESPAN and
			// NUMERIC checks.
			return ((value instanceof Long) || (value instanceof Date));
		}
	}					),
	TIMESPAN(new AttributeTypeFilter() {
		@Override
		public String getGremlinFilterStep() {
			return ".filter{it instanceof Long}";
		}
		@Override
		public boolean isCorrectClass(Object value) {
			return (value instanceof Long);
		}
	}					),
	VERSION(new AttributeTypeFilter() {
		@Override
		public String getGremlinFilterStep() {
			return ".filter{it instanceof String}";
		}
		@Override
		public boolean isCorrectClass(Object value) {
			return (value instanceof String);
		}
	}					);


	private final AttributeTypeFilter attributeTypeFilter;
	AttributeType(AttributeTypeFilter attributeTypeFilter) {
		this.attributeTypeFilter = attributeTypeFilter;
	}
	public String getGremlinFilterStep() {
		return attributeTypeFilter.getGremlinFilterStep();
	}

	public boolean isCorrectClass(Object value) {
		return attributeTypeFilter.isCorrectClass(value);
	}
}
