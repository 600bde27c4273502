/*
 * Supplies DefaultItemSorter with a comparator that orders Link values by lower-cased caption,
 * orders Strings case-insensitively, and orders Integer or Long values numerically.
 */
package app.web;

import com.vaadin.data.util.DefaultItemSorter;
import com.vaadin.ui.Link;

import java.util.Comparator;

/**
 * An item sorter that compares links by caption and strings case-insensitively
 */
public class CaptionItemSorter extends DefaultItemSorter{

    public CaptionItemSorter() {

        super(new Comparator<Object>() {

            @Override
            public int compare(Object o, Object o1) {

                // Both values must share one of these types; for example "apple" against "Banana"
                // compares "apple" with "banana", so "apple" sorts first.
                if(o instanceof Link && o1 instanceof Link){
                    return ((Link) o).getCaption().toLowerCase().compareTo(((Link) o1).getCaption().toLowerCase());
                } else if(o instanceof String && o1 instanceof String){
                    return ((String) o).toLowerCase().compareTo(((String) o1).toLowerCase());
                } else if(o instanceof Integer && o1 instanceof Integer){
                    return ((Integer) o).compareTo(((Integer) o1));
                } else if(o instanceof Long && o1 instanceof Long){
                    return ((Long) o).compareTo(((Long) o1));
                }

                // Any other pairing counts as equal, including null, an Integer beside a Long, or
                // an unlisted type.
                return 0;
            }
        });
    }
}
