package SkyBlue.LCP.Httpd.Methods;

//======================================================
// HeaderVal class leaf of header class
class HeaderVal{
        public int Key;
        /**
         * A single space means unset in both header tables.
         */
        public String Val;
        HeaderVal(int Key ,String Val){
                this.Key = Key;
                this.Val = Val;

        }
}
