package com.daltedex.tark.core;

public final class R{
	public static final class anim{
		//AUTO GENERATED
	}
	public static final class attr{
		//AUTO GENERATED
	}
	public static final class bool{
		//AUTO GENERATED
	}
	public static final class color{
		//AUTO GENERATED
	}
	public static final class dimen{
		//AUTO GENERATED
	}
	public static final class drawable{
		//AUTO GENERATED
	}
	public static final class id{
		//AUTO GENERATED
		public static final int icon = 2131296262;	
		public static final int title = 2131296263;	

	}
	public static final class integer{
		//AUTO GENERATED
	}
	public static final class layout{
		//AUTO GENERATED
	}
	public static final class string{
		//AUTO GENERATED
		public static final int app_name = 2131099652;	

	}
	public static final class style{
		//AUTO GENERATED
	}
	public static final class styleable{
		//AUTO GENERATED
	}
}
