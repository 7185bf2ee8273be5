/*
 * Pairs one Categoria with a list of Produto. getProdutos returns the stored list itself, so
 * changes made through it show here; it is null until set.
 */
package pritatia.cv.krioleventclient.models;

import java.util.ArrayList;

public class CategoriaProduto {
    private Categoria categoria;
    private ArrayList<Produto> produtos;

    public Categoria getCategoria() {
        return categoria;
    }

    public void setCategoria(Categoria categoria) {
        this.categoria = categoria;
    }

    public ArrayList<Produto> getProdutos() {
        return produtos;
    }

    public void setProdutos(ArrayList<Produto> produtos) {
        this.produtos = produtos;
    }
}
