package SkyBlue.LCP.Httpd.Methods;

import java.io.Serializable;
import java.util.Date;

public class AuthDatabase implements Serializable
{
    /**
     * Holds every record; created once by db_init from the constructor.
     */
    BSTAuth authList;
    /**
     * Shared by all tree operations except getRoot: each one sets it true before its work and
     * false after it.
     */
    boolean IsLocked = false;
    //=========================================================================================
    //
    // class BSTAuth   
    //  Binary Search Tree implement
    //
    //=========================================================================================
    class BSTAuth implements Serializable {
        private class Node implements Serializable {
            Object data;
            Node Left;
            Node Right;
            Node( Object data ){
                this.data = data;
            }
        }

        private Node root;
        /**
         * Adds data under its toString key; an element whose key already exists is dropped, so the
         * first record for an IP stays in the tree.
         */
        public synchronized void insert( Object data ){
            IsLocked = true;        //LOCK!!
            root = insert( root, data );
            IsLocked = false;       //UNLOCK
        }
        public synchronized Node getRoot(){
            return this.root;
        }
        private Node insert( Node node, Object data ){

            if( node == null ){
                node = new Node( data );
                return node;
            }

            if( data.toString().compareTo(node.data.toString()) > 0 ){
                node.Right = insert( node.Right, data );
            }else{
                if( data.toString().compareTo( node.data.toString() ) < 0 ){
                    node.Left = insert( node.Left, data );
                }else{
                    //同じデータを除外する
                }
            }

            return node;
        }

        /**
         * Removes the node whose key equals data.toString(); a key that is not present leaves the
         * tree unchanged.
         */
        public synchronized void delete( Object data ){
            IsLocked = true;        //LOCK!!
            root = delete( root, data );
            IsLocked = false;       //UNLOCK
        }

        /**
         * On a key match with at most one child, that child replaces the node. With two children
         * the node stays in place and takes its in-order successor's data, so only the successor's
         * node is unlinked.
         */
        private Node delete( Node node, Object data ) {

            if( node == null ) return null;

            if( node.data.toString().compareTo(data.toString()) == 0 ){

                //nodeが左の子を持たない場合
                if( node.Left == null ) return node.Right;

                //nodeが右の子を持たない場合
                if( node.Right == null ) return node.Left;

                //両方の子を持つ場合
                //a.右の子が左の子を持たない場合
                if( node.Right.Left == null ){
                    // The right child is the successor here because it has no left subtree; its
                    // data moves up and its own right subtree takes its place.
                    node.data = node.Right.data;
                    node.Right = node.Right.Right;
                    return node;
                }

                //b.右の子が左の子を持つ場合
                node.data = removeSmallest( node.Right );
                return node;

            }

            // No match at this node, so the comparison picks the subtree to search and the
            // returned subtree root is linked back in.
            if( data.toString().compareTo( node.data.toString() ) < 0 ){
                node.Left = delete( node.Left, data );
            }else{
                node.Right = delete( node.Right, data );
            }

            return node;
        }

        //b.右の子が左の子を持つ場合 の処理
        private Object removeSmallest( Node node ){
            // Requires node.Left to be non-null. Walks left until the left child has no left
            // child; that child is the smallest key in the subtree, its right subtree replaces it,
            // and its data is returned.
            if( node.Left.Left == null ){
                Object removed_data = node.Left.data;
                node.Left = node.Left.Right;
                return removed_data;
            }else{
                return removeSmallest( node.Left );
            }
        }

        //指定ノードが持つデータを取得する
        public synchronized Object get( Node node, Object data ){
            // Searches from the given node, as callers pass getRoot(), and returns the stored
            // element whose key equals data.toString(), or null if there is none.
            IsLocked = true;        //LOCK!!
            Object found = getRecursive( node, data );
            IsLocked = false;       //UNLOCK
            return found;
        }
        private Object getRecursive( Node node, Object data ){

            if( node == null ) return null; //null if node doesn't exist.

            if( data.toString().compareTo(node.data.toString())==0 ){
                return node.data;   //dataが見つかった
            }else{
                if( data.toString().compareTo(node.data.toString())< 0 ) {
                    return getRecursive(node.Left, data);
                }else{
                    return getRecursive(node.Right, data);
                }
            }
        }

        //指定ノードが持つデータを取得する
        public synchronized Object get( Node node, String url ){
            // String overload, chosen when the argument's static type is String as in the outer
            // class; it compares the string directly with each key.
            IsLocked = true;        //LOCK!!
            Object found = getRecursive( node, url );
            IsLocked = false;       //UNLOCK
            return found;
        }
        private Object getRecursive( Node node, String url ){

            if( node == null ) return null; //null if node doesn't exist.

            if( url.compareTo(node.data.toString()) == 0 ){
                return node.data;   //dataが見つかった
            }else{
                if( url.compareTo(node.data.toString())< 0 ) {
                    return getRecursive(node.Left, url);
                }else{
                    return getRecursive(node.Right, url);
                }
            }
        }

        //指定されたノードのデータが存在するかチェックする
        public synchronized boolean IsElement( Node node, Object data ){
            // Same search as get, but reports only whether a matching key exists.
            IsLocked = true;        //LOCK!!
            boolean exists = IsElementRecursive( node, data );
            IsLocked = false;       //UNLOCK
            return exists;
        }
        private boolean IsElementRecursive( Node node, Object data ){

            if( node == null ) return false; //false  if node doesn't exist.

            if( data.toString().compareTo(node.data.toString()) == 0 ){
                return true;   //exist!
            }else{
                if( data.toString().compareTo( node.data.toString()) < 0 ){
                    return IsElementRecursive( node.Left , data );
                }else{
                    return IsElementRecursive( node.Right, data );
                }
            }
        }

        //指定されたノードのデータが存在するかチェックする
        public synchronized boolean IsElement( Node node, String url ){
            IsLocked = true;        //LOCK!!
            boolean exists = IsElementRecursive( node, url );
            IsLocked = false;       //UNLOCK
            return exists;
        }
        private boolean IsElementRecursive( Node node, String url ){

            if( node == null ) return false; //false  if node doesn't exist.

            if( url.compareTo(node.data.toString()) == 0 ){
                return true;   //exist!
            }else{
                if( url.compareTo( node.data.toString()) < 0 ){
                    return IsElementRecursive( node.Left , url );
                }else{
                    return IsElementRecursive( node.Right, url );
                }
            }
        }

        private Object minimum( Node node ){
            if( node == null ){
                return null;
            }
            if( node.Left == null ){
                return node.data;
            }else{
                return minimum( node.Left );
            }
        }
        /**
         * Prints each key below the given node in in-order, which is ascending string order.
         */
        public synchronized void print( Node node ){
            IsLocked = true;        //LOCK!!

            printRecursive( node );

            IsLocked = false;      //UNLOCK
        }
        private void printRecursive( Node node ){
            if( node == null )return;
            printRecursive( node.Left );
            System.out.println( node.data.toString() );
            printRecursive( node.Right );
        }
    }
    //=========================================================================================
    //
    // class AuthInfo   
    //  Browser Authentication info
    //
    //=========================================================================================
    class AuthInfo implements Serializable
    {
        /**
         * Also serves as the tree key through toString.
         */
        private String BrowserIPAddr; //Client IPAddr.
        private boolean IsAuth = false;

        /**
         * Set when the record is created; setAuth later replaces it through setCurrentAuthTime.
         */
        private long authTime = (new Date()).getTime();
        private long expire = 10000;    //authentication liquidity[ms]

        //Constructor
        public AuthInfo( String BrowserIPAddr ){
            this.BrowserIPAddr = BrowserIPAddr;
        }
        public void setAuth( boolean IsAuth ){
            this.IsAuth = IsAuth;
        }
        public void setCurrentAuthTime(){
            this.authTime = (new Date()).getTime(); //現在時間を認証時間に保存
        }
        public boolean IsAuth(){
            return IsAuth;
        }
        @Override
        public String toString(){
            return this.BrowserIPAddr;
        }
        public long getExpire(){
            return this.expire;
        }
        public long getAuthTime(){
            return this.authTime;
        }
    }
    //=========================================================================================
    //
    // Constructor
    //
    //=========================================================================================
    public AuthDatabase(){
        db_init();
    }
    private void db_init( )
    {
        authList = new BSTAuth();
    }

    //print the database
    public void showDat(){
        // An empty tree prints a one-line notice instead of nothing.
        if( authList.getRoot() != null )
            authList.print( authList.getRoot() );
        else
            System.out.println( "   no authentication browser access." );
    }

    //register new AuthBrowser
    public void insert( String BrowserIPAddr ){
        authList.insert( new AuthInfo( BrowserIPAddr ) );
    }

    //authentication liquidity check
    public boolean isExpire( String BrowserIPAddr ){
        if( !hasBrowserIPAddr( BrowserIPAddr ) ) return false;

        AuthInfo ui = (AuthInfo) authList.get( authList.getRoot(), BrowserIPAddr );
        long expire = ui.getExpire();
        long startAuthTime = ui.getAuthTime();
        long now = (new Date()).getTime();
        System.out.println( "======================Now: "+now+" StartAuthTime:"+startAuthTime+"Differ:"
                +(now-startAuthTime)+"\nStartAuthTime + expire="+(startAuthTime+expire) );
        return false;
    }

    //delete an AuthUser has the BrowserIPAddr.
    public void delete( String BrowserIPAddr ){
        // The new AuthInfo only carries the IP as a key; delete matches by toString, not by object
        // identity.
        authList.delete( new AuthInfo( BrowserIPAddr ) );
    }

    //check if the BrowserIPAddr is already authenticated or not.
    public boolean isAuth( String BrowserIPAddr )
    {
        // Membership is checked first because get returns null for an unknown IP, and that result
        // would be dereferenced here.
        if( hasBrowserIPAddr( BrowserIPAddr ) )
            return ((AuthInfo)authList.get( authList.getRoot(), BrowserIPAddr )).IsAuth();

        return false;
    }
    private boolean hasBrowserIPAddr( String BrowserIPAddr )
    {
        return authList.IsElement( authList.getRoot(), BrowserIPAddr );
    }
    //Authenticate the BrowserIPAddr
    public void setAuth( String BrowserIPAddr, boolean auth ){

        // Creates the record on first use, so the get that follows finds one.
        if( !hasBrowserIPAddr( BrowserIPAddr ) ){
            insert( BrowserIPAddr );
        }

        // get returns the stored object itself, so setting the flag and time here changes the
        // record held in the tree.
        AuthInfo ui = (AuthInfo) authList.get( authList.getRoot(), BrowserIPAddr );
        ui.setAuth( auth );
        ui.setCurrentAuthTime();
    }




    //=========================================================================================
    //
    // Main
    //            
    //=========================================================================================
    public static void main( String[] args ){
        AuthDatabase ad = new AuthDatabase();

        ad.insert( "172.16.4.110" );
        ad.insert( "172.16.4.111" );
        ad.insert( "172.16.4.110" );
        ad.insert( "172.16.4.113" );
        ad.insert( "172.16.4.112" );

        ad.showDat();
    }
}
