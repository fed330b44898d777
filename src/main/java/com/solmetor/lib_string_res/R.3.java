package com.solmetor.lib_string_res;

public final class R {

    public static final class string {

        public static int temperatures_alarm_info_t40=0x7f121077;

        public static int temperatures_alarm_info_t41=0x7f121078;

        public static int temperatures_alarm_info_t42=0x7f121079;

        public static int temperatures_alarm_info_t43=0x7f12107a;

        public static int temperatures_alarm_info_t44=0x7f12107b;

        public static int temperatures_alarm_info_t45=0x7f12107c;

        public static int temperatures_alarm_info_t46=0x7f12107d;

        public static int temperatures_alarm_info_t47=0x7f12107e;

        public static int temperatures_alarm_info_t48=0x7f12107f;

        public static int temperatures_alarm_info_t49=0x7f121080;

        public static int temperatures_alarm_info_t5=0x7f121081;

        public static int temperatures_alarm_info_t50=0x7f121082;

        public static int temperatures_alarm_info_t51=0x7f121083;

        public static int temperatures_alarm_info_t52=0x7f121084;

        public static int temperatures_alarm_info_t53=0x7f121085;

        public static int temperatures_alarm_info_t54=0x7f121086;

        public static int temperatures_alarm_info_t55=0x7f121087;

        public static int temperatures_alarm_info_t56=0x7f121088;

        public static int temperatures_alarm_info_t57=0x7f121089;

        public static int temperatures_alarm_info_t58=0x7f12108a;

        public static int temperatures_alarm_info_t59=0x7f12108b;

        public static int temperatures_alarm_info_t6=0x7f12108c;

        public static int temperatures_alarm_info_t60=0x7f12108d;

        public static int temperatures_alarm_info_t61=0x7f12108e;

        public static int temperatures_alarm_info_t62=0x7f12108f;

        public static int temperatures_alarm_info_t63=0x7f121090;

        public static int temperatures_alarm_info_t64=0x7f121091;

        public static int temperatures_alarm_info_t65=0x7f121092;

        public static int temperatures_alarm_info_t66=0x7f121093;

        public static int temperatures_alarm_info_t67=0x7f121094;

        public static int temperatures_alarm_info_t68=0x7f121095;

        public static int temperatures_alarm_info_t69=0x7f121096;

        public static int temperatures_alarm_info_t7=0x7f121097;

        public static int temperatures_alarm_info_t70=0x7f121098;

        public static int temperatures_alarm_info_t71=0x7f121099;

        public static int temperatures_alarm_info_t72=0x7f12109a;

        public static int temperatures_alarm_info_t73=0x7f12109b;

        public static int temperatures_alarm_info_t74=0x7f12109c;

        public static int temperatures_alarm_info_t75=0x7f12109d;

        public static int temperatures_alarm_info_t76=0x7f12109e;

        public static int temperatures_alarm_info_t77=0x7f12109f;

        public static int temperatures_alarm_info_t78=0x7f1210a0;

        public static int temperatures_alarm_info_t79=0x7f1210a1;

        public static int temperatures_alarm_info_t8=0x7f1210a2;

        public static int temperatures_alarm_info_t80=0x7f1210a3;

        public static int temperatures_alarm_info_t81=0x7f1210a4;

        public static int temperatures_alarm_info_t82=0x7f1210a5;

        public static int temperatures_alarm_info_t83=0x7f1210a6;

        public static int temperatures_alarm_info_t84=0x7f1210a7;

        public static int temperatures_alarm_info_t85=0x7f1210a8;

        public static int temperatures_alarm_info_t86=0x7f1210a9;

        public static int temperatures_alarm_info_t87=0x7f1210aa;

        public static int temperatures_alarm_info_t88=0x7f1210ab;

        public static int temperatures_alarm_info_t89=0x7f1210ac;

        public static int temperatures_alarm_info_t9=0x7f1210ad;

        public static int temperatures_alarm_info_t90=0x7f1210ae;

        public static int temperatures_alarm_info_t91=0x7f1210af;

        public static int temperatures_alarm_info_t92=0x7f1210b0;

        public static int temperatures_alarm_info_t93=0x7f1210b1;

        public static int temperatures_alarm_info_t94=0x7f1210b2;

        public static int temperatures_alarm_info_t95=0x7f1210b3;

        public static int temperatures_alarm_info_t96=0x7f1210b4;

        public static int temperatures_alarm_info_t97=0x7f1210b5;

        public static int temperatures_alarm_info_t98=0x7f1210b6;

        public static int temperatures_alarm_info_t99=0x7f1210b7;

        public static int temperatures_alarm_m1=0x7f1210b8;

        public static int temperatures_alarm_m10=0x7f1210b9;

        public static int temperatures_alarm_m101=0x7f1210ba;

        public static int temperatures_alarm_m102=0x7f1210bb;

        public static int temperatures_alarm_m104=0x7f1210bc;

        public static int temperatures_alarm_m109=0x7f1210bd;

        public static int temperatures_alarm_m11=0x7f1210be;

        public static int temperatures_alarm_m12=0x7f1210bf;

        public static int temperatures_alarm_m13=0x7f1210c0;

        public static int temperatures_alarm_m14=0x7f1210c1;

        public static int temperatures_alarm_m15=0x7f1210c2;

        public static int temperatures_alarm_m150=0x7f1210c3;

        public static int temperatures_alarm_m156=0x7f1210c4;

        public static int temperatures_alarm_m157=0x7f1210c5;

        public static int temperatures_alarm_m16=0x7f1210c6;

        public static int temperatures_alarm_m160=0x7f1210c7;

        public static int temperatures_alarm_m161=0x7f1210c8;

        public static int temperatures_alarm_m163=0x7f1210c9;

        public static int temperatures_alarm_m165=0x7f1210ca;

        public static int temperatures_alarm_m167=0x7f1210cb;

        public static int temperatures_alarm_m168=0x7f1210cc;

        public static int temperatures_alarm_m169=0x7f1210cd;

        public static int temperatures_alarm_m17=0x7f1210ce;

        public static int temperatures_alarm_m2=0x7f1210cf;

        public static int temperatures_alarm_m20=0x7f1210d0;

        public static int temperatures_alarm_m201=0x7f1210d1;

        public static int temperatures_alarm_m202=0x7f1210d2;

        public static int temperatures_alarm_m203=0x7f1210d3;

        public static int temperatures_alarm_m204=0x7f1210d4;

        public static int temperatures_alarm_m21=0x7f1210d5;

        public static int temperatures_alarm_m210=0x7f1210d6;

        public static int temperatures_alarm_m22=0x7f1210d7;

        public static int temperatures_alarm_m220=0x7f1210d8;

        public static int temperatures_alarm_m221=0x7f1210d9;

        public static int temperatures_alarm_m222=0x7f1210da;

        public static int temperatures_alarm_m223=0x7f1210db;

        public static int temperatures_alarm_m23=0x7f1210dc;

        public static int temperatures_alarm_m24=0x7f1210dd;

        public static int temperatures_alarm_m25=0x7f1210de;

        public static int temperatures_alarm_m250=0x7f1210df;

        public static int temperatures_alarm_m252=0x7f1210e0;

        public static int temperatures_alarm_m253=0x7f1210e1;

        public static int temperatures_alarm_m256=0x7f1210e2;

        public static int temperatures_alarm_m26=0x7f1210e3;

        public static int temperatures_alarm_m260=0x7f1210e4;

        public static int temperatures_alarm_m261=0x7f1210e5;

        public static int temperatures_alarm_m263=0x7f1210e6;

        public static int temperatures_alarm_m264=0x7f1210e7;

        public static int temperatures_alarm_m265=0x7f1210e8;

        public static int temperatures_alarm_m266=0x7f1210e9;

        public static int temperatures_alarm_m268=0x7f1210ea;

        public static int temperatures_alarm_m269=0x7f1210eb;

        public static int temperatures_alarm_m27=0x7f1210ec;

        public static int temperatures_alarm_m270=0x7f1210ed;

        public static int temperatures_alarm_m271=0x7f1210ee;

        public static int temperatures_alarm_m272=0x7f1210ef;

        public static int temperatures_alarm_m28=0x7f1210f0;

        public static int temperatures_alarm_m280=0x7f1210f1;

        public static int temperatures_alarm_m282=0x7f1210f2;

        public static int temperatures_alarm_m283=0x7f1210f3;

        public static int temperatures_alarm_m29=0x7f1210f4;

        public static int temperatures_alarm_m3=0x7f1210f5;

        public static int temperatures_alarm_m30=0x7f1210f6;

        public static int temperatures_alarm_m301=0x7f1210f7;

        public static int temperatures_alarm_m302=0x7f1210f8;

        public static int temperatures_alarm_m303=0x7f1210f9;

        public static int temperatures_alarm_m304=0x7f1210fa;

        public static int temperatures_alarm_m31=0x7f1210fb;

        public static int temperatures_alarm_m32=0x7f1210fc;

        public static int temperatures_alarm_m33=0x7f1210fd;

        public static int temperatures_alarm_m34=0x7f1210fe;

        public static int temperatures_alarm_m35=0x7f1210ff;

        public static int temperatures_alarm_m36=0x7f121100;

        public static int temperatures_alarm_m37=0x7f121101;

        public static int temperatures_alarm_m38=0x7f121102;

        public static int temperatures_alarm_m39=0x7f121103;

        public static int temperatures_alarm_m4=0x7f121104;

        public static int temperatures_alarm_m40=0x7f121105;

        public static int temperatures_alarm_m41=0x7f121106;

        public static int temperatures_alarm_m42=0x7f121107;

        public static int temperatures_alarm_m46=0x7f121108;

        public static int temperatures_alarm_m47=0x7f121109;

        public static int temperatures_alarm_m48=0x7f12110a;

        public static int temperatures_alarm_m49=0x7f12110b;

        public static int temperatures_alarm_m5=0x7f12110c;

        public static int temperatures_alarm_m50=0x7f12110d;

        public static int temperatures_alarm_m51=0x7f12110e;

        public static int temperatures_alarm_m52=0x7f12110f;

        public static int temperatures_alarm_m53=0x7f121110;

        public static int temperatures_alarm_m54=0x7f121111;

        public static int temperatures_alarm_m55=0x7f121112;

        public static int temperatures_alarm_m56=0x7f121113;

        public static int temperatures_alarm_m57=0x7f121114;

        public static int temperatures_alarm_m58=0x7f121115;

        public static int temperatures_alarm_m6=0x7f121116;

        public static int temperatures_alarm_m60=0x7f121117;

        public static int temperatures_alarm_m601=0x7f121118;

        public static int temperatures_alarm_m602=0x7f121119;

        public static int temperatures_alarm_m61=0x7f12111a;

        public static int temperatures_alarm_m62=0x7f12111b;

        public static int temperatures_alarm_m63=0x7f12111c;

        public static int temperatures_alarm_m64=0x7f12111d;

        public static int temperatures_alarm_m65=0x7f12111e;

        public static int temperatures_alarm_m66=0x7f12111f;

        public static int temperatures_alarm_m67=0x7f121120;

        public static int temperatures_alarm_m7=0x7f121121;

        public static int temperatures_alarm_m70=0x7f121122;

        public static int temperatures_alarm_m71=0x7f121123;

        public static int temperatures_alarm_m72=0x7f121124;

        public static int temperatures_alarm_m73=0x7f121125;

        public static int temperatures_alarm_m74=0x7f121126;

        public static int temperatures_alarm_m75=0x7f121127;

        public static int temperatures_alarm_m76=0x7f121128;

        public static int temperatures_alarm_m8=0x7f121129;

        public static int temperatures_alarm_m80=0x7f12112a;

        public static int temperatures_alarm_m81=0x7f12112b;

        public static int temperatures_alarm_m82=0x7f12112c;

        public static int temperatures_alarm_m83=0x7f12112d;

        public static int temperatures_alarm_m84=0x7f12112e;

        public static int temperatures_alarm_m85=0x7f12112f;

        public static int temperatures_alarm_m86=0x7f121130;

        public static int temperatures_alarm_m87=0x7f121131;

        public static int temperatures_alarm_m9=0x7f121132;

        public static int temperatures_alarm_m905=0x7f121133;

        public static int temperatures_alarm_m93=0x7f121134;

        public static int temperatures_alarm_m930=0x7f121135;

        public static int temperatures_alarm_m94=0x7f121136;

        public static int temperatures_alarm_m95=0x7f121137;

        public static int temperatures_alarm_m97=0x7f121138;

        public static int temperatures_alarm_m98=0x7f121139;

        public static int temperatures_alarm_m99=0x7f12113a;

        public static int temperatures_alarm_m991=0x7f12113b;

        public static int temperatures_alarm_m992=0x7f12113c;

        public static int temperatures_alarm_m993=0x7f12113d;

        public static int temperatures_alarm_t1=0x7f12113e;

        public static int temperatures_alarm_t10=0x7f12113f;

        public static int temperatures_alarm_t100=0x7f121140;

        public static int temperatures_alarm_t101=0x7f121141;

        public static int temperatures_alarm_t102=0x7f121142;

        public static int temperatures_alarm_t103=0x7f121143;

        public static int temperatures_alarm_t104=0x7f121144;

        public static int temperatures_alarm_t105=0x7f121145;

        public static int temperatures_alarm_t106=0x7f121146;

        public static int temperatures_alarm_t107=0x7f121147;

        public static int temperatures_alarm_t108=0x7f121148;

        public static int temperatures_alarm_t109=0x7f121149;

        public static int temperatures_alarm_t11=0x7f12114a;

        public static int temperatures_alarm_t110=0x7f12114b;

        public static int temperatures_alarm_t111=0x7f12114c;

        public static int temperatures_alarm_t112=0x7f12114d;

        public static int temperatures_alarm_t113=0x7f12114e;

        public static int temperatures_alarm_t114=0x7f12114f;

        public static int temperatures_alarm_t115=0x7f121150;

        public static int temperatures_alarm_t116=0x7f121151;

        public static int temperatures_alarm_t117=0x7f121152;

        public static int temperatures_alarm_t118=0x7f121153;

        public static int temperatures_alarm_t119=0x7f121154;

        public static int temperatures_alarm_t12=0x7f121155;

        public static int temperatures_alarm_t120=0x7f121156;

        public static int temperatures_alarm_t121=0x7f121157;

        public static int temperatures_alarm_t122=0x7f121158;

        public static int temperatures_alarm_t123=0x7f121159;

        public static int temperatures_alarm_t124=0x7f12115a;

        public static int temperatures_alarm_t125=0x7f12115b;

        public static int temperatures_alarm_t126=0x7f12115c;

        public static int temperatures_alarm_t127=0x7f12115d;

        public static int temperatures_alarm_t128=0x7f12115e;

        public static int temperatures_alarm_t129=0x7f12115f;

        public static int temperatures_alarm_t13=0x7f121160;

        public static int temperatures_alarm_t130=0x7f121161;

        public static int temperatures_alarm_t131=0x7f121162;

        public static int temperatures_alarm_t132=0x7f121163;

        public static int temperatures_alarm_t133=0x7f121164;

        public static int temperatures_alarm_t134=0x7f121165;

        public static int temperatures_alarm_t135=0x7f121166;

        public static int temperatures_alarm_t136=0x7f121167;

        public static int temperatures_alarm_t137=0x7f121168;

        public static int temperatures_alarm_t139=0x7f121169;

        public static int temperatures_alarm_t14=0x7f12116a;

        public static int temperatures_alarm_t140=0x7f12116b;

        public static int temperatures_alarm_t141=0x7f12116c;

        public static int temperatures_alarm_t142=0x7f12116d;

        public static int temperatures_alarm_t143=0x7f12116e;

        public static int temperatures_alarm_t144=0x7f12116f;

        public static int temperatures_alarm_t145=0x7f121170;

        public static int temperatures_alarm_t146=0x7f121171;

        public static int temperatures_alarm_t147=0x7f121172;

        public static int temperatures_alarm_t148=0x7f121173;

        public static int temperatures_alarm_t149=0x7f121174;

        public static int temperatures_alarm_t15=0x7f121175;

        public static int temperatures_alarm_t150=0x7f121176;

        public static int temperatures_alarm_t151=0x7f121177;

        public static int temperatures_alarm_t153=0x7f121178;

        public static int temperatures_alarm_t154=0x7f121179;

        public static int temperatures_alarm_t155=0x7f12117a;

        public static int temperatures_alarm_t156=0x7f12117b;

        public static int temperatures_alarm_t16=0x7f12117c;

        public static int temperatures_alarm_t17=0x7f12117d;

        public static int temperatures_alarm_t18=0x7f12117e;

        public static int temperatures_alarm_t19=0x7f12117f;

        public static int temperatures_alarm_t2=0x7f121180;

        public static int temperatures_alarm_t20=0x7f121181;

        public static int temperatures_alarm_t203=0x7f121182;

        public static int temperatures_alarm_t204=0x7f121183;

        public static int temperatures_alarm_t21=0x7f121184;

        public static int temperatures_alarm_t22=0x7f121185;

        public static int temperatures_alarm_t23=0x7f121186;

        public static int temperatures_alarm_t24=0x7f121187;

        public static int temperatures_alarm_t25=0x7f121188;

        public static int temperatures_alarm_t26=0x7f121189;

        public static int temperatures_alarm_t27=0x7f12118a;

        public static int temperatures_alarm_t28=0x7f12118b;

        public static int temperatures_alarm_t29=0x7f12118c;

        public static int temperatures_alarm_t3=0x7f12118d;

        public static int temperatures_alarm_t30=0x7f12118e;

        public static int temperatures_alarm_t31=0x7f12118f;

        public static int temperatures_alarm_t32=0x7f121190;

        public static int temperatures_alarm_t33=0x7f121191;

        public static int temperatures_alarm_t34=0x7f121192;

        public static int temperatures_alarm_t35=0x7f121193;

        public static int temperatures_alarm_t36=0x7f121194;

        public static int temperatures_alarm_t37=0x7f121195;

        public static int temperatures_alarm_t38=0x7f121196;

        public static int temperatures_alarm_t39=0x7f121197;

        public static int temperatures_alarm_t4=0x7f121198;

        public static int temperatures_alarm_t40=0x7f121199;

        public static int temperatures_alarm_t41=0x7f12119a;

        public static int temperatures_alarm_t42=0x7f12119b;

        public static int temperatures_alarm_t43=0x7f12119c;

        public static int temperatures_alarm_t44=0x7f12119d;

        public static int temperatures_alarm_t45=0x7f12119e;

        public static int temperatures_alarm_t46=0x7f12119f;

        public static int temperatures_alarm_t47=0x7f1211a0;

        public static int temperatures_alarm_t48=0x7f1211a1;

        public static int temperatures_alarm_t49=0x7f1211a2;

        public static int temperatures_alarm_t5=0x7f1211a3;

        public static int temperatures_alarm_t50=0x7f1211a4;

        public static int temperatures_alarm_t51=0x7f1211a5;

        public static int temperatures_alarm_t52=0x7f1211a6;

        public static int temperatures_alarm_t53=0x7f1211a7;

        public static int temperatures_alarm_t54=0x7f1211a8;

        public static int temperatures_alarm_t55=0x7f1211a9;

        public static int temperatures_alarm_t56=0x7f1211aa;

        public static int temperatures_alarm_t57=0x7f1211ab;

        public static int temperatures_alarm_t58=0x7f1211ac;

        public static int temperatures_alarm_t59=0x7f1211ad;

        public static int temperatures_alarm_t6=0x7f1211ae;

        public static int temperatures_alarm_t60=0x7f1211af;

        public static int temperatures_alarm_t61=0x7f1211b0;

        public static int temperatures_alarm_t62=0x7f1211b1;

        public static int temperatures_alarm_t63=0x7f1211b2;

        public static int temperatures_alarm_t64=0x7f1211b3;

        public static int temperatures_alarm_t65=0x7f1211b4;

        public static int temperatures_alarm_t66=0x7f1211b5;

        public static int temperatures_alarm_t67=0x7f1211b6;

        public static int temperatures_alarm_t68=0x7f1211b7;

        public static int temperatures_alarm_t69=0x7f1211b8;

        public static int temperatures_alarm_t7=0x7f1211b9;

        public static int temperatures_alarm_t70=0x7f1211ba;

        public static int temperatures_alarm_t71=0x7f1211bb;

        public static int temperatures_alarm_t72=0x7f1211bc;

        public static int temperatures_alarm_t73=0x7f1211bd;

        public static int temperatures_alarm_t74=0x7f1211be;

        public static int temperatures_alarm_t75=0x7f1211bf;

        public static int temperatures_alarm_t76=0x7f1211c0;

        public static int temperatures_alarm_t77=0x7f1211c1;

        public static int temperatures_alarm_t78=0x7f1211c2;

        public static int temperatures_alarm_t79=0x7f1211c3;

        public static int temperatures_alarm_t8=0x7f1211c4;

        public static int temperatures_alarm_t80=0x7f1211c5;

        public static int temperatures_alarm_t81=0x7f1211c6;

        public static int temperatures_alarm_t82=0x7f1211c7;

        public static int temperatures_alarm_t83=0x7f1211c8;

        public static int temperatures_alarm_t84=0x7f1211c9;

        public static int temperatures_alarm_t85=0x7f1211ca;

        public static int temperatures_alarm_t86=0x7f1211cb;

        public static int temperatures_alarm_t87=0x7f1211cc;

        public static int temperatures_alarm_t88=0x7f1211cd;

        public static int temperatures_alarm_t89=0x7f1211ce;

        public static int temperatures_alarm_t9=0x7f1211cf;

        public static int temperatures_alarm_t90=0x7f1211d0;

        public static int temperatures_alarm_t91=0x7f1211d1;

        public static int temperatures_alarm_t92=0x7f1211d2;

        public static int temperatures_alarm_t93=0x7f1211d3;

        public static int temperatures_alarm_t94=0x7f1211d4;

        public static int temperatures_alarm_t95=0x7f1211d5;

        public static int temperatures_alarm_t96=0x7f1211d6;

        public static int temperatures_alarm_t97=0x7f1211d7;

        public static int temperatures_alarm_t98=0x7f1211d8;

        public static int temperatures_alarm_t99=0x7f1211d9;

        public static int temperatures_alarm_trs1=0x7f1211da;

        public static int temperatures_alarm_trs10=0x7f1211db;

        public static int temperatures_alarm_trs11=0x7f1211dc;

        public static int temperatures_alarm_trs12=0x7f1211dd;

        public static int temperatures_alarm_trs13=0x7f1211de;

        public static int temperatures_alarm_trs14=0x7f1211df;

        public static int temperatures_alarm_trs15=0x7f1211e0;

        public static int temperatures_alarm_trs16=0x7f1211e1;

        public static int temperatures_alarm_trs17=0x7f1211e2;

        public static int temperatures_alarm_trs2=0x7f1211e3;

        public static int temperatures_alarm_trs21=0x7f1211e4;

        public static int temperatures_alarm_trs22=0x7f1211e5;

        public static int temperatures_alarm_trs23=0x7f1211e6;

        public static int temperatures_alarm_trs24=0x7f1211e7;

        public static int temperatures_alarm_trs25=0x7f1211e8;

        public static int temperatures_alarm_trs26=0x7f1211e9;

        public static int temperatures_alarm_trs27=0x7f1211ea;

        public static int temperatures_alarm_trs28=0x7f1211eb;

        public static int temperatures_alarm_trs29=0x7f1211ec;

        public static int temperatures_alarm_trs3=0x7f1211ed;

        public static int temperatures_alarm_trs31=0x7f1211ee;

        public static int temperatures_alarm_trs32=0x7f1211ef;

        public static int temperatures_alarm_trs35=0x7f1211f0;

        public static int temperatures_alarm_trs39=0x7f1211f1;

        public static int temperatures_alarm_trs4=0x7f1211f2;

        public static int temperatures_alarm_trs41=0x7f1211f3;

        public static int temperatures_alarm_trs42=0x7f1211f4;

        public static int temperatures_alarm_trs43=0x7f1211f5;

        public static int temperatures_alarm_trs44=0x7f1211f6;

        public static int temperatures_alarm_trs45=0x7f1211f7;

        public static int temperatures_alarm_trs5=0x7f1211f8;

        public static int temperatures_alarm_trs6=0x7f1211f9;

    }

}
