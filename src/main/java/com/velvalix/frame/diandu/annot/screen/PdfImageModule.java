/*
 * Wires an image-insertion tool and a screen-annotation handler into a PDF viewer, and routes
 * property-bar edits to whichever of the two is in use. The host must call setPDFViewCtrl, and
 * normally setUIExtensionsManager, before loadModule. loadModule builds both handlers and
 * registers them with the manager only when it is a UIExtensionsManager. It also hooks recovery
 * and draw listeners on the view and resets the tool's opacity and rotation. unloadModule reverses
 * the registrations and listeners, and it uses the handlers that loadModule created.
 */
package com.velvalix.frame.diandu.annot.screen;

import android.content.Context;
import android.graphics.Canvas;

import com.foxit.sdk.PDFViewCtrl;
import com.foxit.uiextensions.Module;
import com.foxit.uiextensions.UIExtensionsManager;
import com.foxit.uiextensions.annots.AnnotHandler;
import com.foxit.uiextensions.controls.propertybar.PropertyBar;
import com.foxit.uiextensions.utils.ToolUtil;
import com.velvalix.frame.pepbook.api.ModuleLoader;

/**
 * PDF图片模块类
 * 负责PDF阅读器中图片标注功能的模块加载、卸载和管理
 * 处理图片标注的透明度、旋转角度等属性调整
 */
public class PdfImageModule implements Module, PropertyBar.PropertyChangeListener, ModuleLoader {

    /**
     * Kept only to construct the two handlers in loadModule.
     */
    private Context context;
    private PDFViewCtrl pdfViewCtrl;
    /**
     * Held as the viewer's interface type and cast to UIExtensionsManager only after an instanceof
     * check in loadModule and unloadModule.
     */
    private PDFViewCtrl.UIExtensionsManager uiExtensionsManager;
    /**
     * Created in loadModule; onValueChanged compares it by reference with the manager's current
     * tool to decide whether tool mode is active.
     */
    private PdfImageTool toolHandler;
    /**
     * Created in loadModule; it receives the selection-frame drawing, and onValueChanged compares
     * it by reference to decide whether annotation editing is active.
     */
    private ScreenAnnotHandler annotHandler;

    // 数据恢复事件监听器（空实现）
    PDFViewCtrl.IRecoveryEventListener recoveryListener = new PDFViewCtrl.IRecoveryEventListener() {
        @Override
        public void onWillRecover() {
        }

        @Override
        public void onRecovered() {
        }
    };

    // 绘制事件监听器
    private PDFViewCtrl.IDrawEventListener drawListener = new PDFViewCtrl.IDrawEventListener() {
        @Override
        public void onDraw(int pageIndex, Canvas canvas) {
            // 绘制事件处理：绘制选择框
            if (annotHandler != null) {
                // The page index is not forwarded, so the same call runs for every page that is
                // redrawn.
                annotHandler.drawSelectionFrame(canvas);
            }
        }
    };

    /**
     * 构造函数
     *
     * @param context Android上下文
     */
    public PdfImageModule(Context context) {
        this.context = context;
    }

    /**
     * reset to the default values.
     */
    private void resetToolDefaults() {
        // 设置默认透明度为100
        toolHandler.getImageInfo().setOpacity(100);
        // 设置默认旋转角度为0度
        toolHandler.getImageInfo().setRotation(0);
    }

    /**
     * 设置UIExtensionsManager
     * 用于注册工具处理器和标注处理器
     *
     * @param uiExtensionsManager PDF阅读器扩展管理器
     */
    @Override
    public void setUIExtensionsManager(PDFViewCtrl.UIExtensionsManager uiExtensionsManager) {
        this.uiExtensionsManager = uiExtensionsManager;
    }

    /**
     * 设置PDFViewCtrl
     * 用于PDF视图控制和文档操作
     *
     * @param pdfViewCtrl PDF视图控制器
     */
    @Override
    public void setPDFViewCtrl(PDFViewCtrl pdfViewCtrl) {
        this.pdfViewCtrl = pdfViewCtrl;
    }

    /**
     * 获取模块名称
     *
     * @return 模块名称
     */
    @Override
    public String getName() {
        return "PDFImage Module";
    }

    /**
     * 加载PDF图片模块
     * 初始化模块组件并注册到UIExtensionsManager中
     * 包括工具处理器、标注处理器、属性变化监听器等
     *
     * @return 模块加载是否成功
     */
    @Override
    public boolean loadModule() {
        // 创建PDF图片工具处理器（用于处理图片插入操作）
        toolHandler = new PdfImageTool(context, pdfViewCtrl);
        // 创建屏幕标注处理器（用于处理图片标注的显示和编辑）
        annotHandler = new ScreenAnnotHandler(context, pdfViewCtrl);
        // 设置属性变化监听器，用于处理透明度和旋转角度等属性的更新
        annotHandler.setPropertyChangeListener(this);

        // 注册工具处理器和标注处理器到UIExtensionsManager中
        if (uiExtensionsManager != null && uiExtensionsManager instanceof UIExtensionsManager) {
            // 注册PDF图片工具处理器
            ((UIExtensionsManager) uiExtensionsManager).registerToolHandler(toolHandler);
            // 注册PDF图片标注处理器
            ToolUtil.registerAnnotHandler(((UIExtensionsManager) uiExtensionsManager), annotHandler);
            // 向UIExtensionsManager注册模块
            ((UIExtensionsManager) uiExtensionsManager).registerModule(this);
        }

        // 注册数据恢复事件监听器
        pdfViewCtrl.registerRecoveryEventListener(recoveryListener);
        // 注册绘制事件监听器（处理PDF页面重绘事件）
        pdfViewCtrl.registerDrawEventListener(drawListener);

        // 重置工具默认值（设置默认的透明度、旋转角度）
        resetToolDefaults();

        // Returns true even when the manager was not a UIExtensionsManager and nothing was
        // registered.
        return true;
    }

    /**
     * 处理float类型属性值变化
     * 当前未使用
     *
     * @param property 属性ID
     * @param value    新的属性值
     */
    @Override
    public void onValueChanged(long property, float value) {
    }

    /**
     * 处理int类型属性值变化
     * 根据属性类型(透明度或旋转角度)更新相应的属性值
     * 支持工具模式和标注模式下的属性调整
     *
     * @param property 属性ID，2为透明度，1024为旋转角度
     * @param value    新的属性值
     */
    @Override
    public void onValueChanged(long property, int value) {
        // Tool mode is tested before annotation mode, so while the insertion tool is current a
        // change never reaches a selected annotation. The manager is read from the view, and its
        // cast sits inside the try, so a manager of another type ends in the catch with nothing
        // changed.
        try {
            // 获取UIExtensionsManager实例，用于访问当前工具处理器
            UIExtensionsManager uiExtensionsManager = (UIExtensionsManager) pdfViewCtrl.getUIExtensionsManager();
            // 获取当前标注处理器，用于判断是否处于图片标注编辑模式
            AnnotHandler annotHandler = ToolUtil.getCurrentAnnotHandler(uiExtensionsManager);

            // 处理透明度属性变化
            if (property == 2L) {
                // 判断当前是否处于工具模式（创建新标注）
                if (uiExtensionsManager.getCurrentToolHandler() == toolHandler) {
                    // 工具模式：设置图片工具的透明度值
                    toolHandler.getImageInfo().setOpacity(value);

                }
                // 判断当前是否处于标注编辑模式且为图片标注
                else if ((annotHandler == this.annotHandler)) {
                    // 标注模式：设置选中图片标注的透明度
                    this.annotHandler.applyOpacity(value);
                }
            }
            // 处理旋转角度属性变化
            else if (property == 1024L) {
                // 判断当前是否处于工具模式（创建新标注）
                if (uiExtensionsManager.getCurrentToolHandler() == toolHandler) {
                    // 工具模式：设置图片工具的旋转角度值
                    toolHandler.getImageInfo().setRotation(value);


                }

                // 判断当前是否处于标注编辑模式且为图片标注
                else if ((annotHandler == this.annotHandler)) {
                    // 标注模式：设置选中图片标注的旋转角度
                    this.annotHandler.applyRotation(value);
                }
            }
        } catch (Exception e) {
            // Errors are only printed; the property bar is not told that the change was dropped.
            e.printStackTrace();
        }


    }

    /**
     * 处理String类型属性值变化
     * 当前未使用
     *
     * @param property 属性ID
     * @param value    新的属性值
     */
    @Override
    public void onValueChanged(long property, String value) {
    }

    /**
     * 卸载PDF图片模块
     * 清理资源并从UIExtensionsManager中注销所有组件
     * 包括工具处理器、标注处理器、事件监听器等
     *
     * @return 模块卸载是否成功
     */
    @Override
    public boolean unloadModule() {
        // 清除属性变化监听器
        annotHandler.clearPropertyListener();

        // Uses the same instanceof guard as loadModule, so handlers are unregistered only in the
        // case where they were registered.
        if (uiExtensionsManager != null && uiExtensionsManager instanceof UIExtensionsManager) {
            ((UIExtensionsManager) uiExtensionsManager).unregisterToolHandler(toolHandler);
            ToolUtil.unregisterAnnotHandler(((UIExtensionsManager) uiExtensionsManager), annotHandler);
        }

        // The listener fields are the same instances that loadModule registered, which lets the
        // view match them here.
        pdfViewCtrl.unregisterRecoveryEventListener(recoveryListener);
        pdfViewCtrl.unregisterDrawEventListener(drawListener);

        return true;
    }
}
