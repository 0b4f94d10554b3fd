/*
 * Imports a list from an incoming link and opens it. On resume, if the intent's scheme equals the
 * app's import scheme, the command text is removed from the data string, the rest is URI-decoded
 * and split into a list name and product text. The products are stored in a new list or, in a
 * non-PRO build that already has lists, in the first list, and the products screen then opens on
 * that list. The intent is then replaced with an empty one so a later resume does not import the
 * same data again.
 */
package com.jalvino.android.bmp.activities;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.jalvino.android.bmp.config.Config;
import com.jalvino.android.bmp.database.DataProxy;
import com.jalvino.android.bmp.managers.Logger;
import com.jalvino.bmap.pro.R;

// Imports a list passed in an incoming link and opens it
public class ImportActivity extends BmpActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() 
    {
        super.onResume();
        
        Intent intent = getIntent();
        
        String intentScheme     = intent.getScheme();
        String importScheme     = getApplicationContext().getResources().getString(R.string.import_scheme);
        
        Logger.d("ImportActivity.onResume() intentScheme =", intentScheme);
        
        // Calling equals on importScheme tolerates a null intent scheme, such as a launch without
        // data, which simply skips the import.
        if (importScheme.equals(intentScheme))
        {
            String data  = intent.getDataString();
            
            String importListCommand = getApplicationContext().getString(R.string.import_list_command);
            // replace removes every occurrence of the command text, not only a leading one.
            // Decoding comes after this step, so the command is matched in its still-encoded form.
            data = data.replace(importListCommand, "");
            
            importList(Uri.decode(data));
        }
        
        // reset intent
        setIntent(new Intent());
    }
    
    private void importList(String data)
    {
        Logger.d("ImportActivity.importList() import data =", data);
        
        // Text before the first comma is the list name, the rest is the product text:
        // "Party,milk,eggs" gives "Party" and "milk,eggs"; "Party" alone gives an empty list.
        int listNameSeparatorIndex  = data.indexOf(",");
        
        String listName     = listNameSeparatorIndex < 0 ? data : data.substring(0, listNameSeparatorIndex);
        String productList  = listNameSeparatorIndex < 0 ? "" : data.substring(listNameSeparatorIndex+1);
        
        Logger.d("ImportActivity.importList() listName and productList =", listName, productList);
        
        // In a non-PRO build a list is never created once one exists: the products go to whichever
        // list the lists cursor returns first. A new list is made only in PRO or when there are no
        // lists yet.
        long listId;

        // join with first list if not PRO
        if ( !Config.APP_IS_PRO() && 0!=DataProxy.getInstance().getNumLists() )
        {
            Cursor listsCursor  = DataProxy.getInstance().getListsCursor();
            listsCursor.moveToFirst();
            listId  = listsCursor.getLong(listsCursor.getColumnIndex("_id"));
            listsCursor.close();
        }
        else
        {
            listId = DataProxy.getInstance().createNewList(listName);
        }

        // All remaining text goes in one call, and it is an empty string when the link held only a
        // name.
        DataProxy.getInstance().addProducts(productList, listId, 0);

        moveToList(listId);
    }
    
    /**
     * Starts the products screen on the given list without finishing this activity.
     */
    private void moveToList(long listId)
    {
        Intent intent = new Intent(this.getApplicationContext(), ProductsListActivity.class);

        intent.putExtra(Config.INTENT_EXTRA_KEY_LIST_ID, listId);

        startActivity(intent);
    }

}
